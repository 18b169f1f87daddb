package landscape

import rs.lib.mp.pixi.Container
import yo.lib.mp.model.landscape.LandscapeInfoDelta

/** A flat layer drawn over a landscape (labels, UI); started once the landscape is attached. */
abstract class LandscapeLayer {
    lateinit var landscape: Landscape
        private set
    val container = Container()
    var isStarted = false
        private set

    val uiScale: Float get() = landscape.layoutContext?.uiScale ?: 1f

    internal fun init(owner: Landscape) {
        landscape = owner
        onInit()
    }

    /** Starts the layer and lays it out in full. */
    internal fun start() {
        isStarted = true
        onLandscapeDelta(LandscapeInfoDelta(fullUpdate = true))
    }

    internal fun dispose() {
        onDispose()
        container.parent?.removeChild(container)
    }

    protected open fun onInit() {}
    open fun onLandscapeDelta(delta: LandscapeInfoDelta) {}
    protected open fun onDispose() {}
}
