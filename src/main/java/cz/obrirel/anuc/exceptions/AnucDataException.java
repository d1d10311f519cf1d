/*
 * Reports problems with request or response data, such as null upload data or file-save errors.
 */
package cz.obrirel.anuc.exceptions;

public class AnucDataException extends AnucException {

    private static final long serialVersionUID = 8783225693772208282L;

    public AnucDataException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
