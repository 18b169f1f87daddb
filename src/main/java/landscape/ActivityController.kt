package landscape

/**
 * A part with a life of its own (the village's actors and scripts): it knows its landscape from
 * the start, follows the landscape's play state as pause changes and takes typed commands.
 */
abstract class ActivityController(val land: Landscape, val path: String) : Part() {
    init {
        name = path
    }

    val renderer get() = land.renderer
    val isPlay: Boolean get() = land.isPlay()
    val stage get() = view.stage

    override fun doPlayChange(value: Boolean) {
        doPauseChange(!value)
    }

    protected open fun doPauseChange(paused: Boolean) {}

    /** Before a still shot: the life takes its shot pose. */
    open fun resetForShot() {}

    /** The length of the life's cycle in ms (0: none). */
    open fun getCycleLength(): Long = 0L

    open fun onLandscapeInfoChange() {}
}
