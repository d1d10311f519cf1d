package cz.dalretra.pubtran.domain;

/**
 * List of possible actions to take on stops in a journey.
 */
public enum TransportAction {
    /**
     * A transfer stop carries two actions, one arrival and one departure.
     */
    DEPARTURE, TRANSFER_ARRIVAL, TRANSFER_DEPARTURE, ARRIVAL
}
