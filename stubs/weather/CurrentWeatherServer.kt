// Stand-in for the remote weather server (the current weather at a location): a local HTTP server
// on the loopback address answering for a location id the weather it holds, in WeatherRecord's JSON
// form, and 404 for a location it doesn't hold; start() points the setting
// WeatherServer.BASE_URL_PROPERTY at it.
package weather

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import network.LoopbackServer

class CurrentWeatherServer : LoopbackServer(WeatherServer.BASE_URL_PROPERTY) {
    /** The weather it holds now, by location id: a condition id and the signed wind speed (m/s). */
    class Weather(val conditionId: String, val windSpeed: Float)

    val current = mutableMapOf<String, Weather>()

    override fun handle(exchange: HttpExchange) {
        val weather = synchronized(this) { current[query(exchange)["locationId"]] }.takeIf { exchange.requestURI.path == "/current" }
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
