/*
 * Subtype of NativeComponentException for failures while loading native libraries, carrying
 * message and cause.
 */
package cz.obrirel.libmapy.exceptions;

public class NativeLibrariesLoadException extends NativeComponentException {

    private static final long serialVersionUID = 1L;

    public NativeLibrariesLoadException(String _message, Throwable _cause) {
        super(_message, _cause);
    }
}
