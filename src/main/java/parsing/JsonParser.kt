package parsing

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class JsonParseResult(val element: JsonElement?, val error: Throwable?)

object JsonParser {
    /** The parsed element, or the parse error when the text is not JSON. */
    fun tryParse(text: String): JsonParseResult {
        return try {
            JsonParseResult(Json.parseToJsonElement(text), null)
        } catch (e: Exception) {
            JsonParseResult(null, e)
        }
    }
}
