package app.main

import app.preload.MainWindow
import yo.lib.mp.model.YoModel

/** The locations visited, most recent last; back returns to the one before. */
class BackStackController(private val win: MainWindow) {
    private val stack = ArrayList<String>()

    fun setInitialLocation(locationId: String) {
        stack.clear()
        stack.add(locationId)
    }

    /**
     * Switches the window to [locationId]; the location shown so far becomes the way back. A
     * location visited before moves to the top.
     */
    fun pushLocation(locationId: String, isNew: Boolean) {
        if (stack.isEmpty()) {
            win.getModel().getLocation().getId()?.let { stack.add(it) }
        }
        if (!isNew) {
            stack.remove(locationId)
        }
        stack.add(locationId)
        select(locationId)
    }

    /** False when there is no earlier location. */
    fun goBack(): Boolean {
        if (stack.size < 2) {
            return false
        }
        stack.removeAt(stack.size - 1)
        select(stack.last())
        return true
    }

    /** The location the window switches to becomes the manager's selected one, applied and saved. */
    private fun select(locationId: String) {
        val manager = YoModel.locationManager
        manager.selectedLocationId = locationId
        manager.apply()
        win.selectLocation(locationId, false)
    }

    fun dispose() {
        stack.clear()
    }
}
