/*
 * Tracks a pending draw request and a count of nested draw locks, both read and changed under the
 * instance lock, and tells the render listener whenever a draw is requested.
 */
package cz.obrirel.libmapy;

public class RenderStateController {

    private int mRenderDrawLockCount;
    private boolean mRenderDrawRequest;
    private MapContext.RenderListener mRenderListener;

    public RenderStateController() {
        mRenderDrawLockCount = 0;
        mRenderDrawRequest = false;
    }

    synchronized
    public boolean consumeRenderDraw() {
        // Reading and clearing the flag under one lock means that each request reports true to
        // only one caller.
        boolean value = mRenderDrawRequest;
        mRenderDrawRequest = false;

        return value;
    }

    synchronized
    public boolean isRenderDrawLocked() {
        return mRenderDrawLockCount > 0;
    }

    synchronized
    public void lockRenderDraw() {
        mRenderDrawLockCount++;
    }

    synchronized
    public void requestRenderDraw() {
        mRenderDrawRequest = true;
        MapContext.RenderListener listener = mRenderListener;
        if (listener != null) {
            listener.onRenderStart();
        }
    }

    public void setRenderListener(MapContext.RenderListener listener) {
        mRenderListener = listener;
    }

    synchronized
    public void unlockRenderDraw() {
        // Extra unlocks are ignored, so the count never goes below zero, and two locks need two
        // unlocks before isRenderDrawLocked turns false.
        if (mRenderDrawLockCount > 0) {
            mRenderDrawLockCount--;
        }
    }
}
