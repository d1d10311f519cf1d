/*
 * Bridges a GLSurfaceView render thread to a native map renderer that is attached later through
 * connectMapControl. Each frame first runs the queued events, then draws natively between the
 * optional pre- and post-draw callbacks. It then counts the frame for getFps and asks the
 * draw-request handler to stop rendering when no events remain. The native surface is created
 * lazily on the first frame or size change after a renderer is attached, and each sizing step is
 * reported to the state listener. Teardown is split: disconnectMapControl pauses and silences draw
 * requests, and clear then destroys the native control.
 */
package cz.obrirel.libmapy;

import android.graphics.Bitmap;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.util.Log;

import cz.obrirel.libmapy.controller.INativeController;
import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.NMapRender;

import java.nio.IntBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapRender implements INativeController, GLSurfaceView.Renderer {

    interface IRenderStateListener {
        void onRenderDestroyed();

        void onRenderSizeChanged(int width, int height);
    }

    public interface IMapScreenshotListener {
        void onScreenshotTaken(Bitmap screenshot);

        void onScreenshotTakeError();
    }

    public interface IRenderDrawListener {
        void onPreDraw();

        void onPostDraw();
    }

    private final MapContext.DrawRequestHandler mDrawRequestHandler;
    private final IRenderStateListener mRenderStateListener;

    private IRenderDrawListener mRenderDrawListener;

    private NMapControl mNMapControl;
    private NMapRender mNMapRender;
    /**
     * Set to true by disconnectMapControl and to false by setNativeRender; clear checks it.
     */
    private boolean mMapControllerPaused;
    /**
     * Reset by clear so that a newly attached renderer gets onSurfaceCreated again.
     */
    private boolean mNativeRenderInitialized;

    /**
     * The last GL handle seen by onDrawFrame; screenshot events read it on the render thread
     * during a frame.
     */
    private GL10 gl;

    private int mWidth, mHeight;

    /**
     * Frames drawn since the last getFps call and the second of that call, both guarded by this
     * object's monitor.
     */
    private int mFpsCount = 0;
    private int mFpsTime = 0;

    /**
     * Work to run on the render thread at the start of the next frame, guarded by its own monitor.
     */
    private final LinkedList<Runnable> mEvents = new LinkedList<>();

    MapRender(MapContext.DrawRequestHandler drawRequestHandler, IRenderStateListener stateListener) {
        mDrawRequestHandler = drawRequestHandler;
        mRenderStateListener = stateListener;
    }

    private synchronized void increaseFps() {
        ++mFpsCount;
    }

    private void initNativeSurface() {
        // The first call creates the native surface and sizes it, and later calls only resize it;
        // both paths report the size.
        if (!mNativeRenderInitialized) {
            mNMapRender.onSurfaceCreated();
            mNMapRender.onSurfaceChanged(mWidth, mHeight);
            mNativeRenderInitialized = true;
        } else {
            mNMapRender.onSurfaceChanged(mWidth, mHeight);
        }

        sendSurfaceChanged(mWidth, mHeight);
    }

    private void sendSurfaceChanged(int width, int height) {
        mRenderStateListener.onRenderSizeChanged(width, height);
    }

    public void clear() {

        // Only logs; destruction goes ahead either way.
        if (!mMapControllerPaused) {
            Log.e("MapRender", "MAP CONTROLLER NOT PAUSED WHEN DESTROYING MAP CONTROL!!!");
        }

        // Destroy map now
        if (mNMapControl != null) {
            Log.d("MapRender", "Destroying native render");

            mNMapControl.destroy();
            mNMapControl = null;
            mNMapRender = null;
            mNativeRenderInitialized = false;

            Log.d("MapRender", "Native render destroyed");
        }
    }

    @Override
    public void connectMapControl(NMapControl map) {
        setNativeRender(map, map.getMapRender());
    }

    @Override
    public void disconnectMapControl(NMapControl map) {
        // The native control stays alive until clear is called.
        setMapControllerPaused(true);
        enableDrawRequests(false);
    }

    void enableDrawRequests(boolean enable) {
        NMapRender render = mNMapRender;
        if (render != null) {
            render.enableDrawRequests(enable);
        }
    }

    synchronized int getFps() {
        int time = (int) (System.currentTimeMillis() / 1000);
        int passed;
        if ((passed = time - mFpsTime) > 0) {
            int ret;
            // For example, 120 frames over 2 seconds give 60, and integer division floors the
            // result.
            ret = mFpsCount / passed;
            mFpsTime = time;
            mFpsCount = 0;
            return ret;
        } else {
            // Reached on a second call within the same second, or if the clock went back. The raw
            // count is returned so there is never a division by zero.
            mFpsTime = time;
            int ret;
            ret = mFpsCount;
            mFpsCount = 0;
            return ret;
        }
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public boolean isInitialized() {
        return mNativeRenderInitialized;
    }

    // Returns true, if the native render is initialized
    boolean isNativeRenderInitialized() {
        return mNativeRenderInitialized;
    }

    @Override
    public void onDrawFrame(GL10 pGl) {
        // There is nothing to draw until connectMapControl attaches a renderer.
        if (mNMapRender == null) {
            return;
        }

        if (!mNativeRenderInitialized) {
            initNativeSurface();
        }

        gl = pGl;

        // Events
        synchronized (mEvents) {
            while (!mEvents.isEmpty()) {
                mEvents.removeFirst().run();
            }
        }

        IRenderDrawListener preDrawListener = mRenderDrawListener;
        if (preDrawListener != null) {
            preDrawListener.onPreDraw();
        }

        // Native exceptions are only logged, so the post-draw callback and frame counting still
        // run.
        try {
            mNMapRender.onDrawFrame();
        } catch (Exception exc) {
            Log.w("MapRender", exc.toString());
        }

        IRenderDrawListener postDrawListener = mRenderDrawListener;
        if (postDrawListener != null) {
            postDrawListener.onPostDraw();
        }

        increaseFps();

        synchronized (mEvents) {
            // Events queued during drawing keep rendering going; otherwise the handler stops
            // continuous rendering.
            if (mEvents.isEmpty()) {
                mDrawRequestHandler.requestRenderStop();
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 pGl, int pWidth, int pHeight) {
        mWidth = pWidth;
        mHeight = pHeight;

        // The size is always stored; without a renderer, initialization waits for a later frame or
        // size change.
        if (mNMapRender != null) {
            initNativeSurface();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 pGl, EGLConfig pConfig) {
    }

    public void queueEvent(Runnable r) {
        synchronized (mEvents) {
            mEvents.addLast(r);
        }

        // Requests a draw so that the event runs even after rendering was stopped.
        mDrawRequestHandler.requestDraw();
    }

    void setMapControllerPaused(boolean paused) {
        mMapControllerPaused = paused;

        // onRenderDestroyed is reported for both values of the flag.
        mRenderStateListener.onRenderDestroyed();
    }

    void setNativeRender(NMapControl control, NMapRender render) {
        mNMapControl = control;
        mNMapRender = render;
        mNMapRender.setDrawRequestHandler(mDrawRequestHandler);
        mMapControllerPaused = false;
    }

    // Set rendering process control
    void setRenderDrawListener(IRenderDrawListener listener) {
        mRenderDrawListener = listener;
    }

    public void takeScreenshot(IMapScreenshotListener listener) {
        queueEvent(() -> {
            // Runs on the render thread at the start of a frame, before drawing.
            int screenshotSize = mWidth * mHeight;
            int pixelsBuffer[] = new int[screenshotSize];
            int bitmapBuffer[] = new int[screenshotSize];

            // bottom-to-top flip
            IntBuffer pixels = IntBuffer.wrap(pixelsBuffer);
            pixels.position(0);

            try {
                gl.glReadPixels(0, 0, mWidth, mHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
                int offsetFrom, offsetTo;
                int pixel;

                for (int y = 0; y < mHeight; ++y) {
                    // GL rows start at the bottom, so with a height of 4, row 0 lands in row 3.
                    final int yInv = mHeight - y - 1;

                    for (int x = 0; x < mWidth; ++x) {
                        offsetFrom = y * mWidth + x;
                        offsetTo = yInv * mWidth + x;

                        pixel = pixelsBuffer[offsetFrom];
                        // Keeps bytes 1 and 3 and swaps bytes 0 and 2, so 0x11223344 becomes
                        // 0x11443322, turning the read RGBA order into the layout createBitmap
                        // takes.
                        bitmapBuffer[offsetTo] = (pixel & 0xff00ff00) | ((pixel << 16) & 0x00ff0000) | ((pixel >> 16) & 0x000000ff);
                    }
                }

                listener.onScreenshotTaken(Bitmap.createBitmap(bitmapBuffer, mWidth, mHeight, Bitmap.Config.ARGB_8888));

            } catch (GLException pE) {
                // A GL read failure is reported through the listener instead of producing a
                // bitmap.
                listener.onScreenshotTakeError();
            }
        });
    }
}
