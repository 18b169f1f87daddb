package waitscreen

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.PixiRenderer

/** The screen shown while a window boots: its mode, and the page of the location being opened. */
class WaitScreenController(val renderer: PixiRenderer) {
    var tag = ""
    val screen = WaitScreen()
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }
}

class WaitScreen : Container() {
    var mode = ""
        private set
    var page: Page? = null
        private set

    fun setMode(value: String) {
        mode = value
    }

    fun createPage() = Page()

    fun setPage(value: Page) {
        page?.let { removeChild(it) }
        page = value
        addChild(value)
    }
}

/** The wait screen's page: which location is being opened. */
class Page : Container() {
    var locationId: String? = null
        private set

    fun setLocationId(value: String) {
        locationId = value
    }
}
