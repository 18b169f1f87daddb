package location

import platform.Platform
import rs.core.event.Signal
import rs.core.task.Task

/**
 * The saved locations' state: which one is selected, the home (found once, then fixed), the
 * location the app is pinned to, the IP and device geolocations. Kept in the app's preferences.
 */
class LocationManager {
    var selectedLocationId = "#home"
    val geoLocator = GeoLocator()

    /** The home's location id, once it is known. */
    var fixedHome: String? = null
        private set
    var fixedLocationId: String? = null
        private set
    var isLocationFixed = false
        private set
    var ipLocationInfo: LocationInfo? = null
        private set
    var isGeoLocationEnabled = false
        private set

    /** The location record of "where the device is": its own landscape choice and last position. */
    private var geoLocationInfo = LocationInfo(GEO_ID, "", 0.0, 0.0)

    val onChange = Signal<Unit>()

    private val prefs get() = Platform.getContext().getSharedPreferences("locationManager", 0)

    val isGeoLocationAvailable: Boolean get() = geoLocator.isAvailable()
    val isGeoLocationDenied: Boolean get() = !geoLocator.isPermitted()

    fun isFixedHomeSet(): Boolean = fixedHome != null

    /** The home: the fixed one, else the IP location's. */
    fun getHomeId(): String? = fixedHome ?: ipLocationInfo?.id

    fun setGeoLocationEnabled(value: Boolean) {
        isGeoLocationEnabled = value
    }

    fun setFixedLocationId(id: String, isFixed: Boolean) {
        fixedLocationId = id
        isLocationFixed = isFixed
    }

    /** The located info (null: not found) becomes the home and the geolocation's place. */
    fun setLocationInfo(info: LocationInfo?) {
        if (info == null) return
        LocationInfoCollection.put(info)
        fixedHome = info.id
        val position = info.getEarthPosition()
        val geo = LocationInfo(GEO_ID, info.title, position.getLatitude(), position.getLongitude())
        geo.setLandscapeId(geoLocationInfo.getLandscapeId())
        geoLocationInfo = geo
    }

    fun getGeoLocationInfo(): LocationInfo = geoLocationInfo

    fun getGeoLocation(): EarthPosition = geoLocator.lastPosition ?: geoLocationInfo.getEarthPosition()

    /** Starts the IP lookup; its location becomes [ipLocationInfo]. */
    fun requestIpLocationInfo(): Task {
        val task = LocationLookupTask("ip")
        task.onFinishSignal.once {
            if (task.isSuccess) {
                ipLocationInfo = task.locationInfo
                save()
            }
        }
        task.start()
        return task
    }

    /**
     * "#home" resolves to the home, or to [DEFAULT_HOME_ID] while none is known; a location id
     * stands for itself; other "#" ids are unknown (null).
     */
    fun findLocationId(id: String): String? = when {
        id == HOME_ID -> getHomeId() ?: DEFAULT_HOME_ID
        id.isBlank() || id.startsWith("#") -> null
        else -> id
    }

    fun findInfo(id: String): LocationInfo? = findLocationId(id)?.let { LocationInfoCollection.find(it) }

    fun notifyChanged() {
        onChange.dispatch(Unit)
    }

    fun apply() {
        save()
        notifyChanged()
    }

    /** Re-reads the saved state (another screen may have changed it). */
    fun invalidate() {
        load()
    }

    fun save() {
        prefs.edit()
            .putString("selected", selectedLocationId)
            .putString("fixedHome", fixedHome)
            .putString("fixedLocation", fixedLocationId)
            .putBoolean("isLocationFixed", isLocationFixed)
            .putBoolean("geoLocationEnabled", isGeoLocationEnabled)
            .putString("geo", geoLocationInfo.toJson().toString())
            .putString("ip", ipLocationInfo?.toJson()?.toString())
            .apply()
    }

    fun load() {
        val prefs = prefs
        selectedLocationId = prefs.getString("selected", HOME_ID) ?: HOME_ID
        fixedHome = prefs.getString("fixedHome", null)
        fixedLocationId = prefs.getString("fixedLocation", null)
        isLocationFixed = prefs.getBoolean("isLocationFixed", false)
        isGeoLocationEnabled = prefs.getBoolean("geoLocationEnabled", false)
        geoLocationInfo = prefs.getString("geo", null)?.let { LocationInfo.parse(it) }
            ?: LocationInfo(GEO_ID, "", 0.0, 0.0)
        ipLocationInfo = prefs.getString("ip", null)?.let { LocationInfo.parse(it) }
    }

    companion object {
        const val HOME_ID = "#home"
        const val GEO_ID = "#geo"

        /** Where the app opens while it knows no home. */
        const val DEFAULT_HOME_ID = "2643743"
    }
}
