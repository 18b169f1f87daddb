package rs.core.task

/**
 * Lets a window wait for the shared model load task: starts it if nobody has, and finishes like it
 * (at once if it has already finished). Cancelling the wrapper leaves the shared task running.
 */
class ModelLoadTaskWrapper(private val task: Task) : Task() {

    private val onTaskFinish: (TaskEvent) -> Unit = { finishWith(task) }

    override fun doStart() {
        if (task.isFinished) {
            finishWith(task)
            return
        }
        task.onFinishSignal.add(onTaskFinish)
        if (!task.isRunning) {
            task.start()
        }
    }

    override fun doFinish(e: TaskEvent) {
        task.onFinishSignal.remove(onTaskFinish)
    }
}
