package m5

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

object JsonUtil {
    /** The number under [key], or [default] when there is no json, no such key or no number. */
    fun readLong(json: JsonObject?, key: String, default: Long): Long {
        return (json?.get(key) as? JsonPrimitive)?.longOrNull ?: default
    }

    /** The entries of [json] in a map to change (empty for none). */
    fun toMutableMap(json: JsonObject?): MutableMap<String, JsonElement> = json?.toMutableMap() ?: mutableMapOf()

    fun putLong(map: MutableMap<String, JsonElement>, key: String, value: Long) {
        map[key] = JsonPrimitive(value)
    }
}
