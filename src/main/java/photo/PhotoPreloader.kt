package photo

import rs.core.task.CompositeTask
import rs.lib.mp.pixi.Container

/** A photo landscape's loading indicator: shown from the preload's last stage until it finishes. */
class PhotoPreloader : Container() {
    fun initialize() {
        isVisible = false
    }

    fun enqueue(task: CompositeTask) {
        if (task.isFinished) return
        isVisible = true
        task.onFinishSignal.once { isVisible = false }
    }
}
