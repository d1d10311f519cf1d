package cz.obrirel.mapapp.mapdata.event;

import cz.obrirel.mapapp.mapdata.jni.NUpdate;

/**
 * Event posted when succesful update check response is received
 */
@SuppressWarnings({"unused"})
public class UpdateCheckSuccessEvent {

    /**
     * Details of update
     */
    public final NUpdate update;

    // Holds the value getLastUpdate returned when the dispatcher posted this event.
    public UpdateCheckSuccessEvent(final NUpdate update) {
        this.update = update;
    }
}
