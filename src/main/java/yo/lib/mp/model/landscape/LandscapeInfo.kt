package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.event.Signal
import rs.core.task.Task

/** What is known about a landscape: its village and its own data; [apply] announces changes and saves the collection. */
class LandscapeInfo(val id: String) {
    var customJson: JsonObject? = null
    val village = Village()
    val onChange = Signal<LandscapeInfoDelta>()
    private var appliedVillageName = village.name

    fun apply() {
        val villageChanged = village.name != appliedVillageName
        appliedVillageName = village.name
        val info = if (villageChanged) LandscapeInfoDelta.Info(village) else null
        onChange.dispatch(LandscapeInfoDelta(refresh = true, info = info))
        LandscapeInfoCollection.apply()
    }

    // A photo landscape's files: their manifest, server version checks, expiry and redownload.
    var manifest = LandscapeManifest()
    val hasManifest: Boolean get() = manifest.isLoaded
    val defaultView: LandscapeManifest.View get() = manifest.defaultView
    var serverVersionCheckTimestamp = 0L
    var filesExpirationGmt = 0L
    var isRedownloadPending = false

    /** Makes this copy like the collection's info of the same id. */
    fun syncToMainInfo(): Task = object : Task() {
        override fun doStart() {
            val main = LandscapeInfoCollection.getOrNull(id) ?: return errorFinish(RsError("No info for $id"))
            manifest = main.manifest
            serverVersionCheckTimestamp = main.serverVersionCheckTimestamp
            filesExpirationGmt = main.filesExpirationGmt
            isRedownloadPending = main.isRedownloadPending
            done()
        }
    }

    companion object {
        fun isRemote(id: String): Boolean = id.startsWith("http://") || id.startsWith("https://")

        fun isContentUrl(url: String): Boolean = url.startsWith("content:")

        fun isLocal(url: String): Boolean = url.startsWith("file:")
    }

    class Village {
        var name: String = ""
    }
}
