/*
 * Checked exception for a failure in a native component, keeping message and cause.
 */
package cz.obrirel.libmapy.exceptions;

public class NativeComponentException extends Exception {

    private static final long serialVersionUID = 1L;

    public NativeComponentException(String _message, Throwable _cause) {
        super(_message, _cause);
    }
}
