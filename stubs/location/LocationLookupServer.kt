// Stand-in for the remote location lookup servers (location by id, by the caller's IP, by a
// position, by name): a local HTTP server on the loopback address answering from the locations it holds;
// start() points the setting LocationServer.BASE_URL_PROPERTY at it.
package location

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.JsonArray

class LocationLookupServer {
    /** The locations it knows, by id. */
    val locations = mutableMapOf<String, LocationInfo>()

    /** The location the caller's IP address is placed at, if any. */
    var ipLocationId: String? = null

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() {
        server.start()
        System.setProperty(LocationServer.BASE_URL_PROPERTY, "http://localhost:" + server.address.port + "/")
    }

    fun stop() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val query = (exchange.requestURI.query ?: "").split('&').associate {
            val kv = it.split('=', limit = 2)
            kv[0] to kv.getOrElse(1) { "" }
        }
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
