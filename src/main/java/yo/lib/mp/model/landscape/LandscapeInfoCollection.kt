package yo.lib.mp.model.landscape

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import platform.Platform

/** The known landscape infos; their file bookkeeping is kept in the app's preferences. */
object LandscapeInfoCollection {
    private val infos = HashMap<String, LandscapeInfo>()

    private val prefs get() = Platform.getContext().getSharedPreferences("landscapes", 0)

    @Synchronized
    fun getOrNull(id: String): LandscapeInfo? = infos[id] ?: load(id)?.also { infos[id] = it }

    /** The info of [id], made and put here when there is none. */
    @Synchronized
    fun getOrCreate(id: String): LandscapeInfo = getOrNull(id) ?: LandscapeInfo(id).also { put(it) }

    /** Forgets the infos read so far: each is read from the preferences again when asked for. */
    @Synchronized
    fun load() {
        infos.clear()
    }

    @Synchronized
    fun put(info: LandscapeInfo) {
        infos[info.id] = info
    }

    @Synchronized
    fun apply() {
        val editor = prefs.edit()
        for (info in infos.values) {
            editor.putString(info.id, buildJsonObject {
                put("versionCheck", info.serverVersionCheckTimestamp)
                put("expiration", info.filesExpirationGmt)
                put("redownload", info.isRedownloadPending)
                info.customJson?.let { put("custom", it) }
            }.toString())
        }
        editor.apply()
    }

    private fun load(id: String): LandscapeInfo? {
        val text = prefs.getString(id, null) ?: return null
        val json = Json.parseToJsonElement(text).jsonObject
        val info = LandscapeInfo(id)
        info.serverVersionCheckTimestamp = json.getValue("versionCheck").jsonPrimitive.long
        info.filesExpirationGmt = json.getValue("expiration").jsonPrimitive.long
        info.isRedownloadPending = json.getValue("redownload").jsonPrimitive.boolean
        info.customJson = json["custom"]?.jsonObject
        return info
    }
}
