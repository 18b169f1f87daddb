package moment

import geo.Location
import location.LocationDelta
import rs.core.event.Signal
import weather.ProviderWeather
import weather.WeatherRecord
import weather.WeatherServer

/** A window's time and place: the [moment] it shows at its [location]. */
class MomentModel(val location: Location) {
    val moment = Moment()
    val weather = MomentWeather()
    val season get() = moment.season
    val debugWeather = DebugWeather()

    /** Told on apply() after an invalidate(). */
    val onChange = Signal<Unit>()
    private var isInvalid = false

    init {
        // A newly selected location loads its current weather; any change may change the weather shown.
        location.onChange.add { e ->
            if ((e.data as LocationDelta).switched) location.resolvedId?.let(::loadWeather)
            invalidate()
            apply()
        }
    }

    /** The weather the window shows: the debug weather while set, else the location's. */
    fun shownWeather(): WeatherRecord = debugWeather.shown ?: location.weather.current

    /**
     * A failed load leaves the provider weather null and the location's weather as it was; while the
     * location's weather is forced, the answer sets only the provider weather.
     */
    private fun loadWeather(locationId: String) {
        weather.setProviderWeather(null)
        WeatherServer.loadCurrent(locationId) { json ->
            if (json == null || location.resolvedId != locationId) return@loadCurrent
            val record = if (location.getDebug().forced) WeatherRecord() else location.weather.current
            record.readJson(json)
            weather.setProviderWeather(ProviderWeather(record.conditionId))
            invalidate()
            apply()
        }
    }

    fun invalidate() {
        isInvalid = true
    }

    fun apply() {
        if (!isInvalid) return
        isInvalid = false
        onChange.dispatch()
    }

    /** Debug weather that stands for the real one while set; setWeather() takes effect on apply(), which tells the model's listeners. */
    inner class DebugWeather {
        private var pending: WeatherRecord? = null
        var shown: WeatherRecord? = null
            private set

        fun setWeather(value: WeatherRecord?) {
            pending = value
        }

        fun apply() {
            shown = pending
            invalidate()
            this@MomentModel.apply()
        }
    }
}
