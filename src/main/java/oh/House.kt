package oh

import house.Door
import oc.Element

/** The village house, standing on [baseY], with its door. */
class House(val baseY: Float) : Element("house", baseY) {
    var x = 0f
    var y = 0f
    val door = Door()

    override fun doAttach() {
        super.doAttach()
        sprite?.x = x
        sprite?.y = y
    }
}
