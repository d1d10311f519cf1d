package cz.obrirel.anuc;

/**
 * Result of AnucClient.call: the unmarschalled data and the HTTP status of the last attempt.
 * data is null when no attempt produced any.
 */
public class CallResponse<R extends ResponseData> {

    public final R data;

    public final int httpStatus;

    public final String httpStatusMessage;

    @SuppressWarnings("unchecked")
    public CallResponse(ResponseData data, int httpStatus, String httpStatusMessage) {
        // Unchecked: AnucClient does not know R, a wrong type fails where the caller reads data.
        this.data = (R) data;
        this.httpStatus = httpStatus;
        this.httpStatusMessage = httpStatusMessage;
    }
}
