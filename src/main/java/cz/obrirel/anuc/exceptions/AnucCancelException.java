package cz.obrirel.anuc.exceptions;

/**
 * This Exception is thrown then the call is canceled.
 */
public class AnucCancelException extends AnucException {

    public AnucCancelException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * doFlush() uses this form to keep the IOException as the cause.
     */
    public AnucCancelException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
