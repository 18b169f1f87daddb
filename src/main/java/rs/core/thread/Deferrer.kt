package rs.core.thread

/**
 * Runs deferred blocks on its thread's next pass: invalidate() asks for a pass, defer() adds a
 * block and asks for one. Blocks deferred while a pass runs wait for the following pass.
 */
class Deferrer internal constructor(private val thread: RsThread) {

    private var blocks = ArrayList<() -> Unit>()

    private var isPassPosted = false

    fun invalidate() {
        if (isPassPosted) {
            return
        }
        isPassPosted = true
        thread.post { runPass() }
    }

    fun defer(block: () -> Unit) {
        blocks.add(block)
        invalidate()
    }

    /**
     * Runs the waiting blocks now when called on the thread, otherwise on it as soon as possible.
     */
    fun flush() {
        thread.execute { runPass() }
    }

    private fun runPass() {
        isPassPosted = false
        val current = blocks
        blocks = ArrayList()
        for (block in current) {
            block()
        }
    }
}
