package location

import java.io.IOException
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import network.HttpClients
import okhttp3.Request
import rs.core.RsError
import rs.core.task.Task
import rs.core.thread.Threads

/** Where the location lookups (location by id, by IP, by position) are asked: a setting, this machine unless set. */
object LocationServer {
    const val BASE_URL_PROPERTY = "location.server.url"

    val baseUrl: String get() = System.getProperty(BASE_URL_PROPERTY, "http://127.0.0.1:8093/")
}

/**
 * Asks the location server for one location record at [path], on the worker thread; finishes on
 * the thread that started it with [locationInfo] (also put in the collection) or an error.
 */
open class LocationLookupTask(private val path: String) : Task() {
    var locationInfo: LocationInfo? = null
        private set

    override fun doStart() {
        val caller = checkNotNull(Threads.current())
        Threads.getWorker().post {
            val result = runCatching { read(fetch()) }
            caller.execute { onResult(result) }
        }
    }

    private fun fetch(): String {
        val client = checkNotNull(HttpClients.getClient()) { "Networking not initialised" }
        val request = Request.Builder().url(LocationServer.baseUrl + path).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP " + response.code + " for " + path)
            return response.body!!.string()
        }
    }

    /** Reads the answer on the worker thread: a lookup answers one record. */
    protected open fun read(text: String): List<LocationInfo> = listOf(LocationInfo.parse(text))

    /** Takes the records read: a lookup's one is [locationInfo], put in the collection. */
    protected open fun take(infos: List<LocationInfo>) {
        val info = infos.single()
        locationInfo = info
        LocationInfoCollection.put(info)
    }

    private fun onResult(result: Result<List<LocationInfo>>) {
        if (!isRunning) return
        val infos = result.getOrElse {
            errorFinish(RsError("Location lookup failed: " + it.message))
            return
        }
        take(infos)
        done()
    }
}

/** Asks the location server for the locations whose name holds [name]; they stay out of the collection. */
class LocationSearchTask(name: String) : LocationLookupTask("search?name=" + URLEncoder.encode(name, "UTF-8")) {
    var locationInfos: List<LocationInfo> = emptyList()
        private set

    override fun read(text: String): List<LocationInfo> =
        Json.parseToJsonElement(text).jsonArray.map { LocationInfo.fromJson(it.jsonObject) }

    override fun take(infos: List<LocationInfo>) {
        locationInfos = infos
    }
}

class LocationInfoLoadRequest(val locationId: String) {
    var source: String = ""
}

class LocationInfoLoadTask(request: LocationInfoLoadRequest) :
    LocationLookupTask("location?id=" + request.locationId + "&source=" + request.source)
