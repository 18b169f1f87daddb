package oc

/** The ground's skyline symbol at [distance]; with [fillBelow] the ground under it is filled. */
class GroundLine(symbol: String, depth: Float, distance: Float) : Element(symbol, depth) {
    var fillBelow = false

    init {
        setDistance(distance)
        snapToGround = true
    }
}
