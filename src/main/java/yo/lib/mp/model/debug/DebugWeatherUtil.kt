package yo.lib.mp.model.debug

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import time.TimeUtil

/** Moves canned weather documents (see weather.WeatherRecord) to the present, so they can stand for now. */
object DebugWeatherUtil {
    /** The current-weather document starting at [nowMs]. */
    fun adjustCurrentDomStartTime(json: JsonObject, nowMs: Long): JsonObject =
        JsonObject(json + ("startTime" to JsonPrimitive(nowMs)))

    /**
     * The forecast document with its intervals shifted whole so that the first starts at the model's
     * now (TimeUtil.now()); their spacing is kept, whatever the moment's [speed].
     */
    fun adjustForecastDomStartTime(json: JsonObject, speed: Float): JsonObject {
        val intervals = json["intervals"]?.jsonArray ?: return json
        val first = intervals.firstOrNull()?.jsonObject?.get("startTime")?.jsonPrimitive?.longOrNull ?: return json
        val shift = TimeUtil.now() - first
        val shifted = intervals.map {
            val interval = it.jsonObject
            val start = interval["startTime"]?.jsonPrimitive?.longOrNull ?: first
            adjustCurrentDomStartTime(interval, start + shift)
        }
        return JsonObject(json + ("intervals" to JsonArray(shifted)))
    }
}
