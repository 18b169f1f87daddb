package yo.lib.mp.model.landscape

import android.net.Uri
import java.io.File
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import network.HttpClients
import okhttp3.Request
import platform.Platform
import rs.core.RsError
import rs.core.task.Task

/** Where landscape files live: on their server (remote ids are URLs), or in the local cache. */
object LandscapeServer {
    /** The landscape server's address (setting "landscape.server.url"). */
    var baseUrl: String = System.getProperty("landscape.server.url", "http://localhost:8094/landscape/")

    /** A landscape page: the server address, the landscape folder, maybe "landscape.yla". */
    fun isLandscapeUrl(url: String): Boolean = url.startsWith(baseUrl)

    /** The comments of a landscape: its page plus "/comments". */
    fun isLandscapeCommentoUrl(url: String): Boolean = isLandscapeUrl(url) && url.contains("/comments")

    fun parseShortId(id: String): String = checkNotNull(Uri.parse(id).lastPathSegment) { "No short id in $id" }

    /** The cached archive of a remote landscape. */
    fun resolveCachePath(shortId: String): String = File(Platform.getContext().cacheDir, "landscapes/$shortId.yla").path

    /** A file from the landscape server (on the calling worker thread). */
    fun download(url: String): ByteArray {
        val client = checkNotNull(HttpClients.getClient()) { "Networking not initialised" }
        client.newCall(Request.Builder().url(url).build()).execute().use {
            check(it.isSuccessful) { "HTTP ${it.code} for $url" }
            return it.body!!.bytes()
        }
    }

    /** A file of the landscape at [url]: from its server, from its .yla archive (a content: one through the ContentResolver), or from its folder. */
    fun readText(url: String, name: String): String {
        if (LandscapeInfo.isRemote(url)) {
            return String(download("$url/$name"))
        }
        val path = checkNotNull(Uri.parse(url).path) { "No path in $url" }
        if (path.endsWith(".yla") && LandscapeInfo.isContentUrl(url)) {
            ZipInputStream(checkNotNull(Platform.getContext().contentResolver.openInputStream(Uri.parse(url)))).use { zip ->
                while (true) {
                    val entry = checkNotNull(zip.nextEntry) { "$name missing in $url" }
                    if (entry.name == name) return zip.reader().readText()
                }
            }
        }
        if (path.endsWith(".yla")) {
            ZipFile(path).use { zip ->
                val entry = checkNotNull(zip.getEntry(name)) { "$name missing in $path" }
                return zip.getInputStream(entry).reader().readText()
            }
        }
        return File(path, name).readText()
    }
}

/** Reads the manifest of the landscape at [url] into the collection's info (called on a worker thread). */
class LandscapeManifestLoadTask(val url: String) : Task() {
    val landscapeId: String get() = url

    override fun doStart() {
        val manifest = try {
            LandscapeManifest.parse(LandscapeServer.readText(url, "manifest.json"))
        } catch (e: Exception) {
            errorFinish(RsError("Manifest load failed, $url: ${e.message}"))
            return
        }
        val info = LandscapeInfoCollection.getOrCreate(landscapeId)
        info.manifest = manifest
        done()
    }
}
