// Stand-in piece shared by the remote servers' stand-ins (location lookup, weather, radar): a local
// HTTP server on the loopback address handing each request to handle(); start() points the setting
// [urlProperty] at it.
package network

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

abstract class LoopbackServer(private val urlProperty: String) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() {
        server.start()
        System.setProperty(urlProperty, "http://localhost:" + server.address.port + "/")
    }

    fun stop() {
        server.stop(0)
    }

    protected abstract fun handle(exchange: HttpExchange)

    /** The request's query parameters, by name. */
    protected fun query(exchange: HttpExchange): Map<String, String> = (exchange.requestURI.query ?: "").split('&').associate {
        val kv = it.split('=', limit = 2)
        kv[0] to kv.getOrElse(1) { "" }
    }
}
