package cz.obrirel.mapapp.mapdata.event;

import cz.obrirel.mapapp.mapdata.jni.NDeleteState;

/**
 * Event posted when process of data deletion changes state
 */
@SuppressWarnings({"unused"})
public class DeleteStateChangedEvent {

    /**
     * Current state of data deletion
     */
    public final NDeleteState state;

    // Carries the state the dispatcher read from getLastDeleteState at post time.
    public DeleteStateChangedEvent(final NDeleteState state) {
        this.state = state;
    }
}
