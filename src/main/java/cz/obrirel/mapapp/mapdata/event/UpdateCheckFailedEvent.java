package cz.obrirel.mapapp.mapdata.event;

/**
 * Event posted when update check fails
 */
@SuppressWarnings({"unused"})
public class UpdateCheckFailedEvent {

    /**
     * Description of error occured during update check
     */
    public final String error;

    // The controller passes this string to native onUpdateCheckFailed as its type argument.
    public UpdateCheckFailedEvent(final String error) {
        this.error = error;
    }
}
