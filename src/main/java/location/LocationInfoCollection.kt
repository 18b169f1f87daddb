package location

import platform.Platform
import rs.core.event.Signal

/** The known location records, kept in the app's preferences. */
object LocationInfoCollection {
    private val infos = LinkedHashMap<String, LocationInfo>()
    private val changed = LinkedHashSet<LocationInfo>()

    /** The ids of the records each apply() saved. */
    val onChange = Signal<Set<String>>()

    private val prefs get() = Platform.getContext().getSharedPreferences("locations", 0)

    fun getAll(): Map<String, LocationInfo> = infos

    fun find(id: String): LocationInfo? = infos[id]

    fun require(info: LocationInfo?): LocationInfo = checkNotNull(info) { "LocationInfo missing" }

    fun put(info: LocationInfo) {
        infos[info.id] = info
        changed.add(info)
    }

    internal fun markChanged(info: LocationInfo) {
        if (infos[info.id] === info) changed.add(info)
    }

    /** Saves the records put or applied since the last call. */
    fun apply() {
        val ids = changed.map { it.id }.toSet()
        val editor = prefs.edit()
        changed.forEach { editor.putString(it.id, it.toJson().toString()) }
        editor.apply()
        changed.clear()
        onChange.dispatch(ids)
    }

    fun load() {
        infos.clear()
        changed.clear()
        for (value in prefs.all.values) {
            val info = LocationInfo.parse(value as String)
            infos[info.id] = info
        }
    }
}
