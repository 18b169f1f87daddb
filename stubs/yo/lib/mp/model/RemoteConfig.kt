// Stand-in for the remote config service: there is no config server, so every value is the
// default from res/xml/remote_config_defaults.xml.
package yo.lib.mp.model

import org.xmlpull.v1.XmlPullParser

class RemoteConfig {
    private val values: Map<String, String> by lazy { readDefaults() }

    val isMandatoryUpdateRequired: Boolean
        get() = getBoolean("mandatory_update_required")

    fun getBoolean(key: String): Boolean = values[key] == "true"

    fun getLongParameter(key: String): Long = values[key]?.toLongOrNull() ?: 0L

    private fun readDefaults(): Map<String, String> {
        val map = HashMap<String, String>()
        val parser = YoModelHelper.remoteConfigDefaultsXmlLocator.openParser()
        var key: String? = null
        var tag: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.END_TAG -> tag = null
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> key?.let { map[it] = parser.text.trim() }
                }
            }
        }
        return map
    }
}
