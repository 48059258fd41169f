// Stand-in for the outside services api.ipify.org (the caller's address as plain text, over HTTP
// and HTTPS) and ip-api.com (geo data as JSON), which these machines cannot reach. stubs/hosts
// points both names at 127.0.0.1; no geo data is to be had here, so /json/ answers a failure.
package ipserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext
import org.json.JSONObject

object IpServer {
    /** Serves on 127.0.0.1:80 and 127.0.0.1:443, with the JVM's key pair (javax.net.ssl.keyStore). */
    fun start() {
        val lo = InetAddress.getByName("127.0.0.1")
        val https = HttpsServer.create(InetSocketAddress(lo, 443), 50)
        https.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        for (s in listOf(HttpServer.create(InetSocketAddress(lo, 80), 50), https)) {
            s.createContext("/") { answer(it) }
            s.executor = Executors.newCachedThreadPool()
            s.start()
        }
    }

    private fun answer(x: HttpExchange) {
        val path = x.requestURI.path
        val body = if (path.startsWith("/json/")) {
            val q = path.removePrefix("/json/")
            val a = runCatching { InetAddress.getByName(q) }.getOrNull()
            val reserved = a != null && (a.isLoopbackAddress || a.isSiteLocalAddress || a.isLinkLocalAddress)
            // Always a failure, where ip-api.com answers a public address with status success and
            // its geo data.
            JSONObject().put("status", "fail").put("message", if (reserved) "reserved range" else "no data")
                .put("query", q).toString()
        } else x.remoteAddress.address.hostAddress
        val bytes = body.toByteArray()
        x.sendResponseHeaders(200, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }
}
