// Stand-in for the renderer's frames-per-second overlay: the renderer stand-in draws nothing, so
// there is nothing to show; it only keeps whether it runs.
package screen

import app.main.MainFragment

class FpsViewController(private val fragment: MainFragment) {
    var isRunning = false
        private set

    fun start() {
        isRunning = true
    }

    fun dispose() {
        isRunning = false
    }
}
