package rs.core.task

import rs.core.thread.RsThread
import rs.core.thread.Threads

/**
 * Builds its task on the given thread only when started, runs it there, and finishes like it on
 * the thread that started this task (directly if that thread has no looper).
 */
open class LazyTask(private val thread: RsThread, private val factory: () -> Task) : Task() {

    private var task: Task? = null

    /** The task built when this one started. */
    fun getTask(): Task? = task

    override fun doStart() {
        val caller = Threads.current()
        thread.execute {
            if (isRunning) {
                val task = factory()
                this.task = task
                task.onFinishSignal.add { _: TaskEvent ->
                    if (caller == null) finishWith(task) else caller.execute { finishWith(task) }
                }
                task.start()
            }
        }
    }

    override fun doCancel() {
        val task = task ?: return
        thread.execute { task.cancel() }
    }
}
