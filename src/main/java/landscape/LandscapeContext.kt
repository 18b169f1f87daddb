package landscape

import hc.LandscapeContextDelta
import moment.Moment
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import rs.lib.mp.pixi.AtlasLoadTask
import rs.lib.mp.pixi.PixiRenderer
import weather.WeatherRecord
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import yo.lib.mp.model.options.BootOptions

/**
 * What a landscape shows around it: season, weather and wind, the light of the moment. Changes
 * are announced on [onChange] with a [LandscapeContextDelta].
 */
class LandscapeContext(val renderer: PixiRenderer, val moment: Moment = Moment(), val mode: String = "app") {
    val onChange = Signal<DeltaEvent>()
    val season: Season = moment.season
    val weather = LandscapeWeather()
    var appUiAtlasTask: AtlasLoadTask? = null

    // What a window's boot gives its landscapes: the egg hunt, its option flags, the native landscapes.
    lateinit var eggHuntModel: EggHuntModel
    val options = BootOptions()
    var landscapeLoaded = false
    fun setUiLoadTask(task: AtlasLoadTask) {
        appUiAtlasTask = task
    }
    fun isReady(): Boolean = appUiAtlasTask?.isSuccess == true
    fun landscapes(): NativeLandscapeIds = NativeLandscapeIds

    /** Signed wind speed in m/s; the sign is the direction (+x). */
    private var wind = 0f

    /** Daylight, 0 (night) .. 1 (noon). */
    private var lightValue = 1f
    val light: Float get() = lightValue

    init {
        season.onChange.add { onChange.dispatch(DeltaEvent(LandscapeContextDelta(season = true))) }
    }

    fun season(): Season = season
    fun weather(): LandscapeWeather = weather
    fun windSpeed(): Float = wind

    fun setWindSpeed(value: Float) {
        if (value == wind) return
        wind = value
        onChange.dispatch(DeltaEvent(LandscapeContextDelta()))
    }

    /** Shows [record]: its precipitation and sky, then its wind, each change announced. */
    fun showWeather(record: WeatherRecord) {
        weather.current.precipitation.mode = record.data.precipitation.mode ?: "no"
        weather.current.sky = record.data.sky.id
        weather.apply()
        setWindSpeed(record.data.windSpeed)
    }

    fun setLight(value: Float) {
        lightValue = value.coerceIn(0f, 1f)
        onChange.dispatch(DeltaEvent(LandscapeContextDelta(all = true)))
    }

    /**
     * Tints [ct] (an 8-float slot transform: r, g, b, a multipliers, then offsets) for an object [distanceMeters] away on [layer]: the daylight darkens it, and the
     * air's haze lifts distant ground towards the sky.
     */
    fun computeLightTransform(ct: FloatArray, distanceMeters: Float, layer: String) {
        val haze = if (layer == "ground") (distanceMeters / 5000f).coerceIn(0f, 0.5f) else 0f
        val k = light * (1f - haze)
        for (i in 0..2) {
            ct[i] = k
            ct[4 + i] = haze
        }
    }
}
