package screen

import android.os.Handler
import android.os.Looper
import app.preload.MainWindow
import landscape.Landscape
import landscape.LandscapeLoadTask
import landscape.LandscapeView
import rs.core.task.LazyTask
import rs.core.task.Task
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject

/** The scene of a window: the landscape shown, and the window UI over it (messages, the inspector). */
class MainController(private val win: MainWindow) {
    private val ui = Container()
    private val inspector = Inspector()
    private var landscape: Landscape? = null
    private var message = ""

    /** The id of the landscape shown, if any. */
    var landscapeId: String? = null
        private set

    /** The window UI goes over the scene. */
    fun start() {
        win.stage.root.addChild(ui)
    }

    /** Shows [value] instead of the landscape shown so far (which is disposed), under the UI. */
    fun setLandscape(value: Landscape, id: String) {
        landscape?.dispose()
        landscape = value
        landscapeId = id
        val stage = win.stage
        stage.waitScreenController.screen.setVisible(false)
        value.attach(stage.root)
        value.layout(stage.width, stage.height)
        if (ui.parent != null) stage.root.addChild(ui)
        value.setPlay(win.isPlay())
    }

    /** The landscape's first view; one with no view (a photo landscape) gets a bare one on its stage. */
    fun getLandscapeView(): LandscapeView = checkNotNull(landscape).let { it.views.firstOrNull() ?: LandscapeView(it).also(it::addView) }

    /** The UI keeps clear of the system bars: below the top one (the bottom one leaves it be). */
    fun setInsets(top: Int, bottom: Int) {
        ui.y = top.toFloat()
    }

    fun setPlay(play: Boolean) {
        landscape?.setPlay(play)
    }

    fun getInspector(): Inspector = inspector

    fun setMessage(text: String) {
        message = text
    }

    fun createMessageAnimation() = MessageAnimation(message)

    fun addChild(child: DisplayObject) {
        ui.addChild(child)
    }

    fun dispose() {
        landscape?.dispose()
        landscape = null
    }

    /** The debug inspector over the scene. */
    class Inspector {
        private var open = false
        fun isOpen(): Boolean = open
        fun open() {
            open = true
        }
        fun close() {
            open = false
        }
    }

    /** A message shown for [SHOW_MS], then taken away. */
    class MessageAnimation(val text: String) : Container() {
        fun start() {
            isVisible = true
            Handler(Looper.getMainLooper()).postDelayed({ dispose() }, SHOW_MS)
        }

        companion object {
            const val SHOW_MS = 3000L
        }
    }
}

/** Loads a landscape task given from outside (a file, the wizard) and shows its landscape. */
class LandscapeLoader(private val win: MainWindow) {
    /** [isNew]: the landscape was just made, and becomes the current location's. */
    fun load(task: Task, isNew: Boolean) {
        task.onFinishSignal.once {
            val loadTask = ((task as? LazyTask)?.getTask() ?: task) as? LandscapeLoadTask
            val landscape = loadTask?.getLandscape()
            if (task.isSuccess && loadTask != null && landscape != null) {
                if (loadTask.context == null) landscape.context = win.getPreloadTask().landscapeContext
                win.getScreen().getMainController().setLandscape(landscape, loadTask.landscapeId)
                if (isNew) win.setLocationLandscapeId(loadTask.landscapeId)
            }
        }
        task.start()
    }
}
