/*
 * Parses manifest JSON text into a LandscapeManifest; parsed ones are marked loaded, while the
 * constructor defaults describe a manifest not yet loaded.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A landscape's manifest (manifest.json of its files): its name, default view and version. */
class LandscapeManifest(
    val name: String? = null,
    val defaultView: View = View(false),
    val version: Int = 0,
    val isLoaded: Boolean = false
) {
    class View(val hasManifest: Boolean)

    companion object {
        fun parse(text: String): LandscapeManifest {
            val json = Json.parseToJsonElement(text).jsonObject
            val views = json["views"]?.jsonObject
            val version = json["version"]?.jsonPrimitive?.int ?: 0
            // The default view exists when "views" has any "default" key; an absent name or
            // version gives null and 0.
            return LandscapeManifest(json["name"]?.jsonPrimitive?.content, View(views?.get("default") != null), version, true)
        }
    }
}
