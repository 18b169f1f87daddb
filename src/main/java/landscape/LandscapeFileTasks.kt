package landscape

import java.io.File
import rs.core.RsError
import rs.core.task.Task
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeServer

/** Downloads a remote landscape's archive again into its cache file (on the calling worker thread). */
class LandscapeRedownloadTask(private val id: String) : Task() {
    override fun doStart() {
        try {
            val bytes = LandscapeServer.download("$id/landscape.yla")
            val file = File(LandscapeServer.resolveCachePath(LandscapeServer.parseShortId(id)))
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
        } catch (e: Exception) {
            errorFinish(RsError("Redownload failed, $id: ${e.message}"))
            return
        }
        done()
    }
}

/** Asks the server for a remote landscape's version; a newer one marks the landscape for redownload. */
class LandscapeVersionCheckTask(private val id: String) : Task() {
    override fun doStart() {
        val server = try {
            LandscapeManifest.parse(LandscapeServer.readText(id, "manifest.json"))
        } catch (e: Exception) {
            errorFinish(RsError("Version check failed, $id: ${e.message}"))
            return
        }
        val info = LandscapeInfoCollection.getOrNull(id)
        if (info != null && server.version > info.manifest.version) {
            info.isRedownloadPending = true
            LandscapeInfoCollection.apply()
        }
        done()
    }
}
