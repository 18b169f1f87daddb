// Stand-in for the remote location lookup servers (location by id, by the caller's IP, by a
// position, by name): a local HTTP server on the loopback address answering from the locations it holds;
// start() points the setting LocationServer.BASE_URL_PROPERTY at it.
package location

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import kotlinx.serialization.json.JsonArray
import network.LoopbackServer

class LocationLookupServer : LoopbackServer(LocationServer.BASE_URL_PROPERTY) {
    /** The locations it knows, by id. */
    val locations = mutableMapOf<String, LocationInfo>()

    /** The location the caller's IP address is placed at, if any. */
    var ipLocationId: String? = null

    override fun handle(exchange: HttpExchange) {
        val query = query(exchange)
        val answer = synchronized(this) {
            when (exchange.requestURI.path) {
                "/location" -> locations[query["id"]]?.toJson()
                "/ip" -> locations[ipLocationId]?.toJson()
                "/geo" -> nearest(query.getValue("lat").toDouble(), query.getValue("lon").toDouble())?.toJson()
                "/search" -> named(URLDecoder.decode(query.getValue("name"), "UTF-8"))
                else -> null
            }
        }
        val body = (answer?.toString() ?: "Not found").toByteArray()
        exchange.sendResponseHeaders(if (answer != null) 200 else 404, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** The locations whose title holds [name]. */
    private fun named(name: String) = JsonArray(locations.values.filter { it.title.contains(name, ignoreCase = true) }.map { it.toJson() })

    private fun nearest(lat: Double, lon: Double): LocationInfo? = locations.values.minByOrNull {
        val p = it.getEarthPosition()
        (p.getLatitude() - lat) * (p.getLatitude() - lat) + (p.getLongitude() - lon) * (p.getLongitude() - lon)
    }
}
