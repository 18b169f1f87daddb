package eh

import app.character.LandscapePart
import landscape.LandscapeView
import rs.lib.mp.pixi.DisplayObject

/** The yard's chickens: out in the village's life except in winter, when they stay in. */
class ChickenFlock(private val view: LandscapeView) {
    private val chickens = ArrayList<DisplayObject>()

    fun start() {
        val container = (view.landscape as LandscapePart).life.container
        for (i in 0 until COUNT) {
            val chicken = DisplayObject()
            chicken.name = "chicken"
            chicken.x = FIRST_X + i * STEP_X
            chickens.add(chicken)
            container.addChild(chicken)
        }
        update()
    }

    /** Shows the flock unless the season is winter. */
    fun update() {
        val out = view.context().season().value() != "winter"
        chickens.forEach { it.isVisible = out }
    }

    /** Grain thrown for the flock: each chicken steps up to [amount] towards the flock's middle. */
    fun feed(amount: Int) {
        if (chickens.isEmpty()) return
        val mid = chickens.map { it.x }.average().toFloat()
        chickens.forEach { it.x += (mid - it.x).coerceIn(-amount.toFloat(), amount.toFloat()) }
    }

    fun dispose() {
        chickens.forEach { it.dispose() }
        chickens.clear()
    }

    private companion object {
        const val COUNT = 5
        const val FIRST_X = 500f
        const val STEP_X = 40f
    }
}
