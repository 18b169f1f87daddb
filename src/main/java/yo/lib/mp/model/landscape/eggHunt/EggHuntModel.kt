package yo.lib.mp.model.landscape.eggHunt

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The egg hunt: the eggs found so far (from the saved JSON), and whether the hunt is on. */
class EggHuntModel(json: String) {
    val foundEggs: List<String> =
        Json.parseToJsonElement(json).jsonObject["found"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
    var isEnabled = false
        private set

    fun setEnabled(value: Boolean) {
        isEnabled = value
    }
}
