package location

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** A location record: id, title, place on earth and the landscape shown there. */
class LocationInfo(
    val id: String, var title: String, private val latitude: Double, private val longitude: Double,
    private val timeZoneOffsetHours: Double = 0.0
) {
    private var landscapeId: String? = null

    fun getLandscapeId(): String? = landscapeId

    fun setLandscapeId(value: String?) {
        landscapeId = value
    }

    fun getEarthPosition() = EarthPosition(latitude, longitude)

    fun getTimeZone() = LocationTimeZone(timeZoneOffsetHours)

    fun setName(value: String) {
        title = value
    }

    /** Commits the edits: the collection saves this record on its next apply(). */
    fun apply() {
        LocationInfoCollection.markChanged(this)
    }

    fun toJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("title", title)
        put("lat", latitude)
        put("lon", longitude)
        put("tz", timeZoneOffsetHours)
        landscapeId?.let { put("landscapeId", it) }
    }

    override fun toString() = "LocationInfo[$id, $title]"

    companion object {
        fun parse(text: String): LocationInfo = fromJson(Json.parseToJsonElement(text).jsonObject)

        fun fromJson(json: JsonObject): LocationInfo {
            val info = LocationInfo(
                json.getValue("id").jsonPrimitive.content,
                json["title"]?.jsonPrimitive?.content ?: "",
                json["lat"]?.jsonPrimitive?.double ?: 0.0,
                json["lon"]?.jsonPrimitive?.double ?: 0.0,
                json["tz"]?.jsonPrimitive?.double ?: 0.0
            )
            info.landscapeId = json["landscapeId"]?.jsonPrimitive?.content
            return info
        }
    }
}

/** A location's time zone: its offset from GMT in hours. */
class LocationTimeZone(private val offsetHours: Double) {
    fun getOffsetHours(): Double = offsetHours
}

class EarthPosition(private val latitude: Double, private val longitude: Double) {
    fun getLatitude(): Double = latitude
    fun getLongitude(): Double = longitude
}

/** What a location change was: another location, or the home moved. */
class LocationDelta(val switched: Boolean, val home: Boolean)
