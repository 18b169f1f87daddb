package rs.core.thread

import android.os.Handler
import android.os.Looper

/**
 * A looper thread (the main thread, the GL thread, the worker) that other threads hand work to.
 * Get one from Threads, which keeps one RsThread per Looper.
 */
class RsThread internal constructor(private val looper: Looper) {

    private val handler = Handler(looper)

    private val deferrer = Deferrer(this)

    /**
     * The jobs deferred to this thread's next pass; flush() runs them now.
     */
    val scheduler: Deferrer
        get() = deferrer

    private fun isCurrent(): Boolean = Looper.myLooper() === looper

    /**
     * Always queues, even when called on this thread.
     */
    fun post(block: () -> Unit) {
        handler.post(block)
    }

    fun submit(block: () -> Unit) {
        post(block)
    }

    fun postDelayed(block: () -> Unit, delayMs: Long) {
        handler.postDelayed(block, delayMs)
    }

    /**
     * Runs at once when called on this thread, otherwise queues.
     */
    fun execute(runnable: Runnable) {
        if (isCurrent()) {
            runnable.run()
        } else {
            handler.post(runnable)
        }
    }

    fun assertThread() {
        check(isCurrent()) { "Not on thread ${looper.thread.name}, current thread: ${Thread.currentThread().name}" }
    }

    fun checkThread() {
        assertThread()
    }

    fun getDeferrer(): Deferrer = deferrer

    /**
     * Ends the thread's loop after the queued work; with join, waits for the thread to end.
     */
    fun stop(join: Boolean) {
        // The main looper never quits: a thread over it (a window's GL thread) drops its queued work.
        if (looper === Looper.getMainLooper()) {
            handler.removeCallbacksAndMessages(null)
            return
        }
        looper.quitSafely()
        if (join) {
            looper.thread.join()
        }
    }
}
