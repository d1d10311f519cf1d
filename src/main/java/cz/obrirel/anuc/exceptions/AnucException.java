/*
 * Checked base of every library exception shown here, so one catch clause can handle cancel,
 * connection, data and HTTP failures.
 */
package cz.obrirel.anuc.exceptions;

public class AnucException extends Exception {

    private static final long serialVersionUID = 6242743133565479622L;

    public AnucException(String message) {
        super(message);
    }

    public AnucException(String message, Throwable parent) {
        super(message, parent);
    }

}
