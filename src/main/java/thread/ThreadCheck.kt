package thread

import rs.core.thread.Threads

/** Model edits belong to the main thread. */
object ThreadCheck {
    fun assertThread() = Threads.main().assertThread()
}
