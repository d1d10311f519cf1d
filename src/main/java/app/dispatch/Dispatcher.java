/*
 * Contract for routing a trip request; the result says whether it was handled.
 */
package app.dispatch;

import app.crashreport.TripRequest;

public interface Dispatcher {
    boolean dispatch(TripRequest request, boolean allowMock);
}
