// Stand-in for the remote location lookup servers (location by id, by the caller's IP, by a
// position): a local HTTP server on the loopback address answering from the locations it holds;
// start() points the setting LocationServer.BASE_URL_PROPERTY at it.
package location

import com.sun.net.httpserver.HttpExchange
import network.LoopbackServer

class LocationLookupServer : LoopbackServer(LocationServer.BASE_URL_PROPERTY) {
    /** The locations it knows, by id. */
    val locations = mutableMapOf<String, LocationInfo>()

    /** The location the caller's IP address is placed at, if any. */
    var ipLocationId: String? = null

    override fun handle(exchange: HttpExchange) {
        val query = query(exchange)
        val info = synchronized(this) {
            when (exchange.requestURI.path) {
                "/location" -> locations[query["id"]]
                "/ip" -> locations[ipLocationId]
                "/geo" -> nearest(query.getValue("lat").toDouble(), query.getValue("lon").toDouble())
                else -> null
            }
        }
        val body = (info?.toJson()?.toString() ?: "Not found").toByteArray()
        exchange.sendResponseHeaders(if (info != null) 200 else 404, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun nearest(lat: Double, lon: Double): LocationInfo? = locations.values.minByOrNull {
        val p = it.getEarthPosition()
        (p.getLatitude() - lat) * (p.getLatitude() - lat) + (p.getLongitude() - lon) * (p.getLongitude() - lon)
    }
}
