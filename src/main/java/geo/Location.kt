package geo

import location.LocationDelta
import location.LocationInfo
import location.LocationInfoCollection
import location.LocationInfoLoadRequest
import location.LocationInfoLoadTask
import location.LocationManager
import location.LocationTimeZone
import rs.core.event.Signal
import rs.core.event.ValueEvent
import weather.LocationWeather

/**
 * The location a window shows: the id it was asked for ("#home" or a location id), the id that
 * resolves to, and its record. Changes are announced on [onChange] with a [LocationDelta].
 */
class Location(private val manager: LocationManager) {
    @get:JvmName("id")
    var id: String? = null
        private set
    fun getId(): String? = id

    @get:JvmName("resolvedId")
    var resolvedId: String? = null
        private set
    fun getResolvedId(): String? = resolvedId

    @get:JvmName("info")
    var info: LocationInfo? = null
        private set
    fun getInfo(): LocationInfo? = info

    val onChange = Signal<ValueEvent>()

    /** The weather read for this location; while [Debug.forced], it stands instead of the provider's. */
    val weather = LocationWeather()
    private val debug = Debug()

    class Debug {
        var forced = false
    }

    fun getDebug(): Debug = debug

    fun getTimeZone(): LocationTimeZone = requireInfo().getTimeZone()

    fun getManager(): LocationManager = manager

    fun requireInfo(): LocationInfo = checkNotNull(info)

    fun isHome(): Boolean = id == LocationManager.HOME_ID

    /** The home that follows the device's position. */
    fun isGeoLocation(): Boolean = isHome() && manager.isGeoLocationEnabled

    /** Drops the debug forcing: the location shows its own weather again. */
    fun reset() {
        debug.forced = false
    }

    /** Announces edits of the weather or of its forcing (the selection stays). */
    fun commit() {
        onChange.dispatch(ValueEvent(LocationDelta(false, false)))
    }

    /** Resolves [locationId], loads its record unless known, then announces the change and calls [onDone]. */
    fun select(locationId: String, onDone: () -> Unit) {
        val resolved = manager.findLocationId(locationId)
        val known = resolved?.let { LocationInfoCollection.find(it) }
        if (resolved == null || known != null) {
            setSelection(locationId, resolved, known)
            onDone()
            return
        }
        val task = LocationInfoLoadTask(LocationInfoLoadRequest(resolved))
        task.onFinishSignal.once {
            setSelection(locationId, resolved, task.locationInfo)
            onDone()
        }
        task.start()
    }

    private fun setSelection(locationId: String, resolved: String?, info: LocationInfo?) {
        val switched = resolved != resolvedId
        val home = isHome() != (locationId == LocationManager.HOME_ID)
        id = locationId
        resolvedId = resolved
        this.info = info
        onChange.dispatch(ValueEvent(LocationDelta(switched, home)))
    }
}
