package location

import java.io.IOException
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
            val result = runCatching { fetch() }
            caller.execute { onResult(result) }
        }
    }

    private fun fetch(): LocationInfo {
        val client = checkNotNull(HttpClients.getClient()) { "Networking not initialised" }
        val request = Request.Builder().url(LocationServer.baseUrl + path).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP " + response.code + " for " + path)
            return LocationInfo.parse(response.body!!.string())
        }
    }

    private fun onResult(result: Result<LocationInfo>) {
        if (!isRunning) return
        val info = result.getOrElse {
            errorFinish(RsError("Location lookup failed: " + it.message))
            return
        }
        locationInfo = info
        LocationInfoCollection.put(info)
        done()
    }
}

class LocationInfoLoadRequest(val locationId: String) {
    var source: String = ""
}

class LocationInfoLoadTask(request: LocationInfoLoadRequest) :
    LocationLookupTask("location?id=" + request.locationId + "&source=" + request.source)
