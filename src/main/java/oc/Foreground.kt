package oc

import landscape.Part
import rs.lib.mp.pixi.DisplayObject
import kotlin.random.Random

/**
 * Sprites of [assetName] (burdocks) scattered along x over [range], each a random step of
 * minStep..maxStep after the one before, at [scale].
 */
class Foreground(name: String) : Part() {
    private var scale = 1f
    private var minStep = 0f
    private var maxStep = 0f
    private var range = 0f

    init {
        this.name = name
    }

    fun setScale(value: Float) { scale = value }
    fun setMinStep(value: Float) { minStep = value }
    fun setMaxStep(value: Float) { maxStep = value }
    fun setRange(value: Float) { range = value }

    override fun doAttach() {
        var x = 0f
        while (x <= range) {
            val s = DisplayObject()
            s.name = assetName
            s.x = x
            s.scaleX = scale
            s.scaleY = scale
            container.addChild(s)
            x += minStep + Random.nextFloat() * (maxStep - minStep)
        }
    }

    override fun doDetach() {
        container.disposeChildren()
    }
}
