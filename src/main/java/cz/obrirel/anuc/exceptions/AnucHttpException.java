/*
 * Common parent for failures judged from the HTTP response, namely bad headers or status codes.
 */
package cz.obrirel.anuc.exceptions;

public class AnucHttpException extends AnucException {

    public AnucHttpException(String detailMessage) {
        super(detailMessage);
    }

    public AnucHttpException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
