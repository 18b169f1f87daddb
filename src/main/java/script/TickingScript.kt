package script

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import time.TickEvent

/**
 * A script that ticks itself: while started and not ended it gets a [TickEvent] every 16 ms
 * on the main looper, and [onTick] while it is running.
 */
abstract class TickingScript : SpineEvents() {
    private val handler = Handler(Looper.getMainLooper())
    private var last = 0L
    private val frame = object : Runnable {
        override fun run() {
            if (isFinished || isCancelled) return
            val now = SystemClock.uptimeMillis()
            val dt = now - last
            last = now
            if (isRunning) onTick(TickEvent(dt))
            handler.postDelayed(this, FRAME_MS)
        }
    }

    /** Runs before the ticks begin. */
    protected open fun prepare() {}

    protected open fun onTick(e: TickEvent) {}

    override fun start() {
        super.start()
        prepare()
        last = SystemClock.uptimeMillis()
        handler.postDelayed(frame, FRAME_MS)
    }

    override fun doDispose() {
        handler.removeCallbacks(frame)
    }

    companion object {
        private const val FRAME_MS = 16L
    }
}
