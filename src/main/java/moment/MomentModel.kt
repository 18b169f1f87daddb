package moment

import geo.Location
import rs.core.event.Signal
import weather.WeatherRecord

/** A window's time and place: the [moment] it shows at its [location]. */
class MomentModel(val location: Location) {
    val moment = Moment()
    val weather = MomentWeather()
    val season get() = moment.season
    val debugWeather = DebugWeather()

    /** Told on apply() after an invalidate(). */
    val onChange = Signal<Unit>()
    private var isInvalid = false

    fun invalidate() {
        isInvalid = true
    }

    fun apply() {
        if (!isInvalid) return
        isInvalid = false
        onChange.dispatch()
    }

    /** Debug weather that stands for the real one while set; setWeather() takes effect on apply(). */
    class DebugWeather {
        private var pending: WeatherRecord? = null
        var shown: WeatherRecord? = null
            private set

        fun setWeather(value: WeatherRecord?) {
            pending = value
        }

        fun apply() {
            shown = pending
        }
    }
}
