/*
 * Texture-backed OpenGL ES 2 map view that renders only on request and gets its redraws from a
 * java.util.Timer. A RenderTimer schedules a task that calls requestRender once per interval while
 * rendering is started, and startRender and stopRender switch this on and off.
 * setRenderUpdateInterval replaces the timer with one for the new interval and restarts it if the
 * old one was running. These three methods are synchronized on the view, so they never swap or
 * toggle the timer at the same time. onDestroy stops the timer, cancels it and drops it.
 */
package cz.obrirel.libmapy.widget;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import cz.obrirel.libmapy.opengl.GlTextureView;

import java.util.Timer;
import java.util.TimerTask;

public final class MapTextureView extends GlTextureView implements IMapRenderView {

    public static final String LOGTAG = "MapRenderView";
    public static final int REQUIRED_FPS = 60;
    /**
     * A 16 ms interval gives about 60 redraw requests per second.
     */
    public static final int DEFAULT_RENDER_UPDATE_INTERVAL = 16;
    private RenderTimer mRenderTimer;

    public MapTextureView(Context context) {
        this(context, null);
    }

    private void init(){
        mRenderTimer = new RenderTimer(DEFAULT_RENDER_UPDATE_INTERVAL);
        setEGLContextClientVersion(2);
        // Requests 8-bit red, green and blue, no alpha, a 24-bit depth buffer and no stencil
        // buffer.
        setEGLConfigChooser(8,8,8,0,24,0);
    }
    
    @Override
    public void onDestroy() {
    	mRenderTimer.stop();
    	// Cancelling the Timer ends its background thread after any task that is running finishes.
    	mRenderTimer.mTimer.cancel();
    	mRenderTimer = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setRenderMode(int renderMode) {
        // The requested mode is not used. The view only ever switches to RENDERMODE_WHEN_DIRTY, so
        // frames come from requestRender calls such as the timer's.
        if(getRenderMode()!=GLSurfaceView.RENDERMODE_WHEN_DIRTY){
            super.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
    }

    @Override
    public synchronized void setRenderUpdateInterval(int milis){
        boolean running = mRenderTimer.running;
        if(running){
            mRenderTimer.stop();
        }
        // A cancelled Timer cannot schedule again, so a new RenderTimer is built for the new
        // interval.
        mRenderTimer.mTimer.cancel();
        mRenderTimer = new RenderTimer(milis);

        if(running){
            mRenderTimer.start();
        }
    }

    @Override
    public void setRenderer(GLSurfaceView.Renderer rendererInit) {
        super.setRenderer(rendererInit);
        // Forces on-demand rendering as soon as a renderer is set.
        super.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public synchronized void startRender() {
        if(!mRenderTimer.running){
            mRenderTimer.start();
        }
    }

    @Override
    public synchronized void stopRender() {
        if(mRenderTimer.running){
            mRenderTimer.stop();
        }
    }

    @Override
    public View getView() {
        return this;
    }

    public MapTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public class RenderTimer {
        /**
         * startRender and stopRender check this flag so that no second task is scheduled on the
         * same timer.
         */
        boolean running = false;
        private Timer mTimer;
        private long mInterval;
        private TimerTaskImpl mTimerTask;

        public RenderTimer(long interval){
            mInterval = interval;
            mTimer = new Timer();
        }
        /**
         * Each start creates a new TimerTaskImpl because a TimerTask can be scheduled only once.
         * The first run comes one interval after start. A failed schedule is only logged.
         */
        public void start(){
            running = true;
            mTimerTask = new TimerTaskImpl();
            try {
                mTimer.schedule(mTimerTask, mInterval, mInterval);
            }catch (Exception e){
                Log.e("REnderTimer", e.toString());
            }
        }

        public void stop(){
            running = false;
            // The null check lets stop be called repeatedly, or before any start.
            if(mTimerTask != null) {
                mTimerTask.cancel();
                mTimerTask = null;
            }
        }

        private class TimerTaskImpl extends TimerTask {
            /**
             * cancel and run take this lock, so they never run at the same time. After cancel
             * returns, this task issues no more requestRender calls, even if a run was already
             * due.
             */
            private final Object mLock = new Object();
            private boolean mCanceled;

            @Override
            public boolean cancel() {
                synchronized (mLock) {
                    mCanceled = true;
                }
                return super.cancel();
            }

            @Override
            public void run() {
                synchronized (mLock) {
                    if (!mCanceled) {
                        requestRender();
                    }
                }
            }
        }
    }
}
