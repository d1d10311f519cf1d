/*
 * Reports a failure to prepare an HTTP connection, with an optional underlying cause.
 */
package cz.obrirel.anuc.exceptions;

public class AnucConnectionException extends AnucException {

    private static final long serialVersionUID = 1L;

    public AnucConnectionException(String message, Throwable parent) {
        super(message, parent);
    }

}
