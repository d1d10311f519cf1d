package cz.obrirel.mapapp.mapdata.event;

import cz.obrirel.mapapp.mapdata.jni.NUpdateState;

/**
 * Event posted when process of data update changes state
 */
@SuppressWarnings({"unused"})
public class UpdateStateChangedEvent {

    /**
     * State of data update
     */
    public final NUpdateState state;

    // The controller passes this state by reference into native onUpdateStateChanged.
    public UpdateStateChangedEvent(final NUpdateState state) {
        this.state = state;
    }
}
