package rs.core.task

/**
 * Without a target, runs until done() is called. With a target, finishes when the target has
 * finished (at once if it already has), whatever its result; the target is not started here.
 */
class WaitTask(private val target: Task? = null) : Task() {

    private val onTargetFinish: (TaskEvent) -> Unit = {
        if (isRunning) {
            done()
        }
    }

    override fun doStart() {
        if (target == null) {
            return
        }
        if (target.isFinished) {
            done()
            return
        }
        target.onFinishSignal.add(onTargetFinish)
    }

    override fun doFinish(e: TaskEvent) {
        target?.onFinishSignal?.remove(onTargetFinish)
    }
}
