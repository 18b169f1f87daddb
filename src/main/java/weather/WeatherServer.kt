package weather

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import network.HttpClients
import okhttp3.Request
import rs.core.thread.Threads

/** Where the current weather is asked: a setting, this machine unless set. */
object WeatherServer {
    const val BASE_URL_PROPERTY = "weather.server.url"

    val baseUrl: String get() = System.getProperty(BASE_URL_PROPERTY, "http://127.0.0.1:8094/")

    /**
     * Asks for the current weather at [locationId] on the worker thread; [callback] gets the
     * record's JSON, or null when the load failed, on the thread that asked.
     */
    fun loadCurrent(locationId: String, callback: (JsonObject?) -> Unit) {
        val caller = checkNotNull(Threads.current())
        Threads.getWorker().post {
            val json = runCatching {
                val client = checkNotNull(HttpClients.getClient()) { "Networking not initialised" }
                client.newCall(Request.Builder().url(baseUrl + "current?locationId=" + locationId).build()).execute().use {
                    if (!it.isSuccessful) throw IOException("HTTP " + it.code + " for " + locationId)
                    Json.parseToJsonElement(it.body!!.string()).jsonObject
                }
            }.getOrNull()
            caller.execute { callback(json) }
        }
    }
}
