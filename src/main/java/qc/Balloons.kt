package qc

import landscape.Part

/** Hot-air balloons over the ground symbol, landing at ground y. */
class Balloons(name: String, val groundSymbol: String) : Part() {
    private var groundY = 0f

    init {
        this.name = name
    }

    fun setGroundY(value: Float) {
        groundY = value
    }
}
