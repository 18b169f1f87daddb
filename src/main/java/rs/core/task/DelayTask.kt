package rs.core.task

import android.os.Handler
import android.os.Looper

/**
 * Finishes delayMs after its start, on the thread that started it (a Looper thread).
 */
class DelayTask(private val delayMs: Long) : Task() {

    private var handler: Handler? = null

    private val onTime = Runnable { done() }

    override fun doStart() {
        val handler = Handler(checkNotNull(Looper.myLooper()))
        this.handler = handler
        handler.postDelayed(onTime, delayMs)
    }

    override fun doCancel() {
        handler?.removeCallbacks(onTime)
    }
}
