// Stand-in for the remote radar (weather tile) server: a local HTTP server on the loopback address.
// It logs in the logins it was given and serves the tiles it holds; start() points the setting
// BASE_URL_PROPERTY at it.
package app.weather.foreca

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import network.LoopbackServer

class ForecaServer(private val logins: Map<String, String>) : LoopbackServer(BASE_URL_PROPERTY) {
    /** Tiles by "z/x/y/layer". */
    val tiles = mutableMapOf<String, ByteArray>()
    private val tokens = mutableSetOf<String>()
    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        if (exchange.requestMethod == "POST" && path == listOf("authorize", "token")) {
            val form = String(exchange.requestBody.readBytes()).split('&').associate {
                val kv = it.split('=', limit = 2)
                URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
            }
            val user = form["user"]
            if (user == null || logins[user] != form["password"]) {
                return answer(exchange, 401, "Invalid credentials")
            }
            val token = UUID.randomUUID().toString()
            synchronized(tokens) { tokens.add(token) }
            return answer(exchange, 200, "{\"access_token\":\"$token\",\"token_type\":\"bearer\"}")
        }
        if (exchange.requestMethod == "GET" && path.size == 7 && path[0] == "map" && path[1] == "tile") {
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            if (synchronized(tokens) { token !in tokens }) {
                return answer(exchange, 401, "Unauthorized")
            }
            try {
                Instant.parse(path[5])
            } catch (e: Exception) {
                return answer(exchange, 400, "Invalid date format: " + path[5])
            }
            val tile = tiles[path[2] + "/" + path[3] + "/" + path[4] + "/" + path[6]]
                ?: return answer(exchange, 404, "No tile")
            return answer(exchange, 200, tile)
        }
        answer(exchange, 404, "Not found")
    }

    private fun answer(exchange: HttpExchange, code: Int, text: String) = answer(exchange, code, text.toByteArray())

    private fun answer(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }

    companion object {
        /** The system property that points ForecaWebClient's base URL at the radar server. */
        const val BASE_URL_PROPERTY = "foreca.baseUrl"
    }
}
