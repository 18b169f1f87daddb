package guide

/** Runs the window's guide: one step at a time over the scene. */
abstract class GuideController {
    /** Starts the step that is due, if any. */
    abstract fun start()

    abstract fun dispose()
}
