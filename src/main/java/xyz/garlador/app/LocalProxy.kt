package xyz.garlador.app

import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors

/**
 * A localhost HTTP proxy that forwards every request through the configured upstream.
 */
class LocalProxy(
    private val up: Upstream,
    private val log: (String, String) -> Unit,
) {
    private var server: ServerSocket? = null
    private val pool = Executors.newCachedThreadPool()
    val port: Int get() = server?.localPort ?: 0

    /** Bind a real port. Falls back to an ephemeral one if the fixed port is busy. */
    fun start(preferred: Int): Int {
        val lo = java.net.InetAddress.getByName("127.0.0.1")
        val s = try { ServerSocket(preferred, 64, lo) } catch (_: Exception) { ServerSocket(0, 64, lo) }
        server = s
        pool.execute { while (!s.isClosed) {
            val c = try { s.accept() } catch (_: Exception) { break }
            pool.execute { handle(c) }
        } }
        log("[Proxy] Local proxy listening on 127.0.0.1:$port", "info")
        return port
    }

    fun stop() {
        try { server?.close() } catch (_: Exception) {}
        server = null
        pool.shutdownNow()
    }

    private fun handle(c: Socket) {
        var up2: Socket? = null
        try {
            c.soTimeout = 30_000
            val head = Chain.readHead(c.getInputStream())
            val lines = head.split("\r\n")
            val req = lines[0].split(" ")
            if (req.size < 3) throw IOException("bad request")
            val method = req[0]; val a = req[1]

            val hasAuth = up.hasAuth
            c.soTimeout = 0
            if (method.equals("CONNECT", true)) {
                val colon = a.lastIndexOf(':')
                val th = a.substring(0, colon).trim('[', ']')
                val tp = a.substring(colon + 1).toInt()
                up2 = Chain.open(up, th, tp)
                c.getOutputStream().apply { write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray()); flush() }
            } else {
                val u = java.net.URI(a)
                val th = u.host; val tp = if (u.port > 0) u.port else 80
                // HTTP forward: strip any client Proxy-* / Connection headers, re-add our own.
                val kept = lines.drop(1).filter { it.isNotEmpty() && !it.startsWith("Proxy-", true) && !it.startsWith("Connection:", true) }
                val req2 = StringBuilder()
                if (up.kind == PKind.SOCKS5) {
                    up2 = Chain.open(up, th, tp)
                    val path = u.rawPath.ifEmpty { "/" } + (u.rawQuery?.let { "?$it" } ?: "")
                    req2.append("$method $path ${req[2]}\r\n")
                } else {
                    // Second hop is an HTTP proxy: forward the absolute URI as-is.
                    up2 = Chain.openProxy(up); up2.soTimeout = 0
                    req2.append("$method $a ${req[2]}\r\n")
                    if (hasAuth) req2.append("Proxy-Authorization: Basic ${Chain.basic(up)}\r\n")
                }
                for (h in kept) req2.append(h).append("\r\n")
                req2.append("Connection: close\r\n\r\n")
                up2.getOutputStream().apply { write(req2.toString().toByteArray()); flush() }
            }

            val remote = up2
            pool.execute { pump(remote.getInputStream(), c.getOutputStream(), remote, c) }
            pump(c.getInputStream(), up2.getOutputStream(), up2, c)
        } catch (e: Exception) {
            try {
                c.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nConnection: close\r\n\r\n".toByteArray())
            } catch (_: Exception) {}
            if (e.message?.contains("username or password") == true) log("[Proxy] ${e.message}", "error")
            try { up2?.close() } catch (_: Exception) {}
            try { c.close() } catch (_: Exception) {}
        }
    }

    private fun pump(i: java.io.InputStream, o: java.io.OutputStream, a: Socket, b: Socket) {
        val buf = ByteArray(16384)
        try { while (true) { val n = i.read(buf); if (n < 0) break; o.write(buf, 0, n); o.flush() } } catch (_: Exception) {}
        try { a.close() } catch (_: Exception) {}
        try { b.close() } catch (_: Exception) {}
    }
}
