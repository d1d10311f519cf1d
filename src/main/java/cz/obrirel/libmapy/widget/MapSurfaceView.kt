/*
 * A GL surface view that draws only on demand, driven by a java.util.Timer that calls
 * requestRender at a fixed interval. The render mode is kept at RENDERMODE_WHEN_DIRTY, so frames
 * come from timer ticks. startRender and stopRender schedule or cancel the tick task, and
 * setRenderUpdateInterval swaps in a new timer. onDestroy ends the timer thread.
 */
package cz.obrirel.libmapy.widget

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.Log
import android.view.View
import java.util.Timer
import java.util.TimerTask

/**
 * GLSurfaceView implementation that uses internal timer to render.
 */
internal class MapSurfaceView(context: Context) : GLSurfaceView(context), IMapRenderView {

    companion object {

        /**
         * Interval for default render loop.
         */
        const val DEFAULT_RENDER_UPDATE_INTERVAL = 16

        /**
         * Required FPS for render loop.
         */
        const val REQUIRED_FPS = 60
    }

    private class RenderTimer(private val mInterval: Int, private val render: IMapRenderView) {
        private val timer = Timer()
        private var timerTask: TimerTaskImpl? = null
        var running = false

        fun start() {
            running = true
            val task = TimerTaskImpl(render).also {
                this.timerTask = it
            }

            try {
                // Delay and period are both mInterval milliseconds, so 16 gives about 62 ticks per
                // second; scheduling on a released timer throws, and that is only logged.
                timer.schedule(task, mInterval.toLong(), mInterval.toLong())
            } catch (ex: Exception) {
                Log.e("RenderTimer", ex.toString())
            }
        }

        fun stop() {
            running = false
            timerTask?.cancel()
            timerTask = null
        }

        fun release() {
            stop()
            timer.cancel()
        }
    }

    private class TimerTaskImpl(val render: IMapRenderView) : TimerTask() {
        private val lock = Any()
        private var canceled: Boolean = false

        override fun cancel(): Boolean {
            // Setting the flag under the same lock as run means no requestRender from this task
            // starts once cancel has taken the lock.
            synchronized(lock) { canceled = true }
            return super.cancel()
        }

        override fun run() {
            synchronized(lock) {
                if (!canceled)
                    render.requestRender()
            }
        }
    }

    private var timer: RenderTimer? = null

    init {
        val desiredContextVersion = 2
        setEGLContextClientVersion(desiredContextVersion)
        val bitsPerChannel = 8
        // Red, green and blue get 8 bits each, with no alpha, a 24-bit depth buffer and no
        // stencil.
        setEGLConfigChooser(bitsPerChannel, bitsPerChannel, bitsPerChannel, 0, 24, 0)
        timer = RenderTimer(DEFAULT_RENDER_UPDATE_INTERVAL, this)
    }

    override fun onDestroy() {
        timer?.release()
        timer = null
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun setRenderMode(renderMode: Int) {
        // The argument is ignored, so callers cannot switch to continuous drawing and bypass the
        // timer.
        if (getRenderMode() != RENDERMODE_WHEN_DIRTY) {
            super.setRenderMode(RENDERMODE_WHEN_DIRTY)
        }
    }

    override fun setRenderUpdateInterval(interval: Int) {
        // Records whether the old timer was running so the new one resumes in the same state.
        val stopAfter = this.timer?.running ?: false
        this.timer?.release()
        val timer = RenderTimer(interval, this)
        if (stopAfter)
            timer.start()
        this.timer = timer
    }

    override fun setRenderer(renderer: Renderer?) {
        super.setRenderer(renderer)
        // The render mode is set after the renderer because GLSurfaceView needs a renderer first;
        // super skips the override above.
        super.setRenderMode(RENDERMODE_WHEN_DIRTY)
    }

    override fun startRender() {
        this.timer?.let {
            if (!it.running)
                it.start()
        }
    }

    override fun stopRender() {
        this.timer?.let {
            if (it.running)
                it.stop()
        }
    }

    override fun getView() = this
}
