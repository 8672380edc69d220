// Stand-in for the public IP lookup service, which can't be reached here: an HTTP server on
// 127.0.0.1 that answers each request with the address the request came from, as text.
package unified.vpn.sdk

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class PublicIpServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.remoteAddress.address.hostAddress.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}/"

    override fun close() = server.stop(0)
}
