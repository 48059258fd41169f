/*
 * A loopback HTTP proxy that accepts client connections and carries each one through the upstream
 * using Chain. start binds the listener, and an accept loop hands each client socket to handle on
 * the shared cached pool. handle reads the request head, then either opens a tunnel for CONNECT or
 * rewrites a plain request for the upstream. Two pump calls then copy bytes in each direction.
 * stop closes the listener and interrupts the pool.
 */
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
    /**
     * Null before start and after stop, so port reads 0 then.
     */
    private var server: ServerSocket? = null
    private val pool = Executors.newCachedThreadPool()
    val port: Int get() = server?.localPort ?: 0

    /** Bind a real port. Falls back to an ephemeral one if the fixed port is busy. */
    fun start(preferred: Int): Int {
        val lo = java.net.InetAddress.getByName("127.0.0.1")
        val s = try { ServerSocket(preferred, 64, lo) } catch (_: Exception) { ServerSocket(0, 64, lo) }
        server = s
        // Closing the server in stop makes accept throw, which ends this loop.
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
        var upSocket: Socket? = null
        try {
            // The 30-second limit applies only while reading the head; it is cleared below so idle
            // tunnels are not cut off.
            c.soTimeout = 30_000
            val head = Chain.readHead(c.getInputStream())
            val lines = head.split("\r\n")
            val req = lines[0].split(" ")
            if (req.size < 3) throw IOException("bad request")
            val method = req[0]; val target = req[1]

            c.soTimeout = 0
            if (method.equals("CONNECT", true)) {
                // The last colon separates the port, so "[::1]:443" gives host "::1" and port 443;
                // a target with no colon makes substring throw, and the client gets a 502.
                val colon = target.lastIndexOf(':')
                val th = target.substring(0, colon).trim('[', ']')
                val tp = target.substring(colon + 1).toInt()
                upSocket = Chain.open(up, th, tp)
                c.getOutputStream().apply { write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray()); flush() }
            } else {
                val u = java.net.URI(target)
                // URI reports -1 when no port is given, so 80 is used.
                val th = u.host; val tp = if (u.port > 0) u.port else 80
                // HTTP forward: strip any client Proxy-* / Connection headers, re-add our own.
                val kept = lines.drop(1).filter { it.isNotEmpty() && !it.startsWith("Proxy-", true) && !it.startsWith("Connection:", true) }
                val forward = StringBuilder()
                if (up.kind == PKind.SOCKS5) {
                    upSocket = Chain.open(up, th, tp)
                    val path = u.rawPath.ifEmpty { "/" } + (u.rawQuery?.let { "?$it" } ?: "")
                    forward.append("$method $path ${req[2]}\r\n")
                } else {
                    // Second hop is an HTTP proxy: forward the absolute URI as-is.
                    upSocket = Chain.openProxy(up); upSocket.soTimeout = 0
                    forward.append("$method $target ${req[2]}\r\n")
                    if (up.hasAuth) forward.append("Proxy-Authorization: Basic ${Chain.basic(up)}\r\n")
                }
                for (h in kept) forward.append(h).append("\r\n")
                // Forces one request per connection, so the pump ends when that exchange does.
                forward.append("Connection: close\r\n\r\n")
                upSocket.getOutputStream().apply { write(forward.toString().toByteArray()); flush() }
            }

            val remote = upSocket
            // Upstream-to-client copying runs on a pool thread while this thread copies
            // client-to-upstream; each pump closes both sockets, so whichever side ends first
            // stops the other.
            pool.execute { pump(remote.getInputStream(), c.getOutputStream(), remote, c) }
            pump(c.getInputStream(), upSocket.getOutputStream(), upSocket, c)
        } catch (e: Exception) {
            try {
                c.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nConnection: close\r\n\r\n".toByteArray())
            } catch (_: Exception) {}
            // Only credential failures are logged, recognised by the message text Chain throws.
            if (e.message?.contains("username or password") == true) log("[Proxy] ${e.message}", "error")
            try { upSocket?.close() } catch (_: Exception) {}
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
