package language

import kotlinx.serialization.json.jsonPrimitive
import rs.core.file.AssetFiles

/** Text bundles, one per language, read from the assets ("lang/<lang>.json": text key to text). */
object Languages {
    /** The bundle the app's texts come from; none until set. */
    var current: Bundle? = null
        private set

    fun load(lang: String): Bundle {
        val json = AssetFiles.readJson("lang/$lang.json")
        return Bundle(lang, json.mapValues { it.value.jsonPrimitive.content })
    }

    fun setCurrent(bundle: Bundle) {
        current = bundle
    }

    class Bundle(val lang: String, private val texts: Map<String, String>) {
        fun getTexts(): Map<String, String> = texts

        /** The text of [key]; a key the bundle lacks stands for itself. */
        fun text(key: String): String = texts[key] ?: key
    }
}
