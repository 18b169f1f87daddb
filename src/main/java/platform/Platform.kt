package platform

import android.content.Context
import android.os.Handler
import android.os.Looper
import rs.core.thread.Threads

/** The app's platform holder: application context, main thread and handler, wall clock. */
object Platform {
    private var context: Context? = null

    /** The native rslib load failed (this build has no native library to load). */
    var rslibLoadFailed = false

    /** Name of a resource found missing at start, if any. */
    var missingResource: String? = null

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Called once at application start, before anything reads the context. */
    fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }

    fun getContext(): Context = checkNotNull(context) { "Platform.init was not called" }

    fun get(): Platform = this

    fun mainThread() = Threads.main()

    fun getMainThread() = mainThread()

    fun getHandler(): Handler = mainHandler

    fun now(): Long = System.currentTimeMillis()
}
