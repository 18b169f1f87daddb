package oc

import landscape.Part
import rs.lib.mp.pixi.DisplayObject

/**
 * A scenery element: the sprite-tree symbol [symbol] shown at z-order [depth]; with [snapToGround]
 * it sits on the ground line; a bottom-layer element lies flat under the actors (pond bottom).
 */
open class Element(val symbol: String, depth: Float) : Part() {
    var snapToGround = false
    private var bottomLayer = false
    val isBottomLayer: Boolean get() = bottomLayer
    var sprite: DisplayObject? = null
        private set

    init {
        name = symbol
        setDepth(depth)
    }

    fun setBottomLayer(value: Boolean) {
        bottomLayer = value
    }

    override fun doAttach() {
        val s = DisplayObject()
        s.name = symbol
        sprite = s
        container.addChild(s)
    }

    override fun doDetach() {
        sprite?.let { container.removeChild(it) }
        sprite = null
    }
}
