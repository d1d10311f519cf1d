/*
 * Routes a trip request to one of two handlers chosen by the platform in its metadata. The force
 * flag is passed through unchanged, and the result says whether any handler took the request.
 */
package app.dispatch;

import app.crashreport.TripRequest;

public class DispatchRouter implements Dispatcher {

    private final JavaHandler javaHandler;
    private final NativeHandler nativeHandler;

    public DispatchRouter(JavaHandler javaHandler, NativeHandler nativeHandler) {
        this.javaHandler = javaHandler;
        this.nativeHandler = nativeHandler;
    }

    @Override
    public boolean dispatch(TripRequest request, boolean force) {
        switch (request.metadata.getPlatform()){
            case JAVA:
                javaHandler.handle(request,force);
                return true;
            case NATIVE:
                nativeHandler.handle(request,force);
                return true;
            // Any other platform value runs no handler and returns false, so the caller can tell
            // nothing was done.
            default:
                return false;
        }
    }

}
