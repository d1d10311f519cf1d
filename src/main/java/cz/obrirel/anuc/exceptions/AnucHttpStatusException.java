/*
 * Holds the status code, status message and content type of a rejected response, and builds its
 * message from all three.
 */
package cz.obrirel.anuc.exceptions;

public class AnucHttpStatusException extends AnucHttpException {

    private static final long serialVersionUID = -570693952687015649L;

    private int mHttpStatus;

    private String mHttpContentType;

    private String mHttpStatusMessage;

    public AnucHttpStatusException(int status, String statusMessage, String contentType) {
        // For 404, "Not Found" and "text/html" the message reads "404 - Not Found(text/html)";
        // null parts print as "null".
        super(Integer.toString(status) + " - " + statusMessage + "(" + contentType + ")");

        this.mHttpStatus = status;
        this.mHttpStatusMessage = statusMessage;
        this.mHttpContentType = contentType;
    }

    public String getHttpContentType() {
        return mHttpContentType;
    }

    public int getHttpStatus() {
        return this.mHttpStatus;
    }

    public String getHttpStatusMessage() {
        return mHttpStatusMessage;
    }
}
