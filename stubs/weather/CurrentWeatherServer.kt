// Stand-in for the remote weather server (the current weather at a location): a local HTTP server
// on the loopback address answering for a location id the weather it holds, in WeatherRecord's JSON
// form, and 404 for a location it doesn't hold; start() points the setting
// WeatherServer.BASE_URL_PROPERTY at it.
package weather

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class CurrentWeatherServer {
    /** The weather it holds now, by location id: a condition id and the signed wind speed (m/s). */
    class Weather(val conditionId: String, val windSpeed: Float)

    val current = mutableMapOf<String, Weather>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() {
        server.start()
        System.setProperty(WeatherServer.BASE_URL_PROPERTY, "http://localhost:" + server.address.port + "/")
    }

    fun stop() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val locationId = (exchange.requestURI.query ?: "").split('&').firstOrNull { it.startsWith("locationId=") }?.substringAfter('=')
        val weather = synchronized(this) { current[locationId] }.takeIf { exchange.requestURI.path == "/current" }
        val body = (weather?.let { toJson(it) } ?: "Not found").toByteArray()
        exchange.sendResponseHeaders(if (weather != null) 200 else 404, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** The record now: the sky and the precipitation follow from the condition. */
    private fun toJson(weather: Weather): String = buildJsonObject {
        put("startTime", System.currentTimeMillis())
        put("condition", weather.conditionId)
        put("sky", when (weather.conditionId) {
            "clear", "partlyCloudy", "fog" -> weather.conditionId
            else -> "overcast"
        })
        putJsonObject("precipitation") {
            put("mode", when (weather.conditionId) {
                "rain", "thunderstorm" -> "rain"
                "snow" -> "snow"
                else -> "no"
            })
        }
        putJsonObject("wind") { put("speed", weather.windSpeed) }
    }.toString()
}
