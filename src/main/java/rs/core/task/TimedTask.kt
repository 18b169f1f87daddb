package rs.core.task

import android.os.Handler
import android.os.Looper
import rs.core.log

/**
 * Runs the task and finishes like it. A task still running after timeMs is only logged as slow;
 * it is not cancelled.
 */
class TimedTask(private val timeMs: Long, private val task: Task) : Task() {

    private var handler: Handler? = null

    private val onTime = Runnable {
        if (isRunning) {
            log("TimedTask: $task still running after $timeMs ms")
        }
    }

    override fun doStart() {
        val handler = Handler(checkNotNull(Looper.myLooper()))
        this.handler = handler
        handler.postDelayed(onTime, timeMs)
        task.onFinishSignal.add { _: TaskEvent -> finishWith(task) }
        task.start()
    }

    override fun doCancel() {
        task.cancel()
    }

    override fun doFinish(e: TaskEvent) {
        handler?.removeCallbacks(onTime)
    }
}
