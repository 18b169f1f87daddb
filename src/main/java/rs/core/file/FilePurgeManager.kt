package rs.core.file

import rs.core.event.Signal
import rs.core.task.Task
import rs.core.task.TaskEvent

/** File tasks running now; their start and finish are announced. */
class RunningFileTasks {
    val onStartSignal = Signal<TaskEvent>()
    val onFinishSignal = Signal<TaskEvent>()
    private val tasks = ArrayList<Task>()

    fun add(task: Task) {
        tasks.add(task)
        onStartSignal.dispatch(TaskEvent(task))
        task.onFinishSignal.once { event: TaskEvent ->
            tasks.remove(task)
            onFinishSignal.dispatch(event)
        }
    }
}

/** The app's file work; [getRunningFileTasks] lists the file tasks running now. */
object FilePurgeManager {
    private val runningFileTasks = RunningFileTasks()

    fun getRunningFileTasks(): RunningFileTasks = runningFileTasks
}
