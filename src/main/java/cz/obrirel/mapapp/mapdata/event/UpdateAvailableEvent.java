package cz.obrirel.mapapp.mapdata.event;

/**
 * Event posted when data updates are available
 */
@SuppressWarnings({"unused"})
public class UpdateAvailableEvent {

    /**
     * Size of update in bytes
     */
    public final long size;

    // Posted by both the controller and the dispatcher; size passes through unchanged.
    public UpdateAvailableEvent(final long size) {
        this.size = size;
    }
}
