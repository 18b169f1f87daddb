package landscape

import rs.core.event.DeltaEvent
import rs.core.event.Signal

/** The weather a landscape shows; [apply] announces a change to [onChange]. */
class LandscapeWeather {
    val current = Current()
    val onChange = Signal<DeltaEvent>()

    fun apply() {
        onChange.dispatch(DeltaEvent(this))
    }

    class Current {
        val precipitation = Precipitation()
        var sky: String? = null
    }

    class Precipitation {
        /** "no", "rain" or "snow". */
        var mode = "no"

        fun isRain(): Boolean = mode == "rain"
    }
}
