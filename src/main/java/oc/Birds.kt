package oc

import landscape.Part

/** A flock ([assetName], e.g. crows) flying [flightHeight] over the ground symbol. */
class Birds(distance: Float, name: String, val groundSymbol: String) : Part() {
    private var flightHeight = 0f

    init {
        this.name = name
        setDistance(distance)
    }

    fun setFlightHeight(value: Float) { flightHeight = value }
}
