package rs.core.file

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import platform.Platform
import java.io.IOException

object AssetFiles {

    /**
     * Reads a JSON object from the app's assets. A missing or unreadable file throws IOException.
     */
    @Throws(IOException::class)
    fun readJson(path: String): JsonObject {
        val text = Platform.getContext().assets.open(path).bufferedReader().use { it.readText() }
        return Json.parseToJsonElement(text).jsonObject
    }
}
