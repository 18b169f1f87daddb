package rs.core.thread

import android.os.HandlerThread
import android.os.Looper

object Threads {

    private val threads = HashMap<Looper, RsThread>()

    private var worker: RsThread? = null

    @Synchronized
    private fun of(looper: Looper): RsThread = threads.getOrPut(looper) { RsThread(looper) }

    /**
     * The main (UI) thread.
     */
    fun main(): RsThread = of(Looper.getMainLooper())

    fun getUiThread(): RsThread = main()

    fun findUiThread(): RsThread? = Looper.getMainLooper()?.let { of(it) }

    /**
     * The calling thread, or null when it has no looper.
     */
    fun current(): RsThread? = Looper.myLooper()?.let { of(it) }

    /**
     * The background thread for file and network work, started on first use.
     */
    @Synchronized
    fun getWorker(): RsThread {
        val existing = worker
        if (existing != null) {
            return existing
        }
        return createLooperThread("worker").also { worker = it }
    }

    /**
     * Starts a new looper thread (the GL thread, the worker).
     */
    fun createLooperThread(name: String): RsThread {
        val thread = HandlerThread(name)
        thread.start()
        return of(thread.looper)
    }
}
