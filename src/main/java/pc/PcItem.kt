package pc

import i5.Interval
import landscape.Part

/** An item placed somewhere within [yRange] on screen and [distanceRange] metres away. */
class PcItem : Part() {
    var yRange = Interval(0f, 0f)
    var distanceRange = Interval(0f, 0f)
}
