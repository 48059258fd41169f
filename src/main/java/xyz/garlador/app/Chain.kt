package xyz.garlador.app

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Builds the link to the upstream proxy.
 */
object Chain {

    private const val TIMEOUT = 10_000

    /** Open the raw byte pipe: a plain or TLS socket to the proxy itself. */
    fun openProxy(up: Upstream): Socket {
        val s = Socket()
        s.tcpNoDelay = true
        try {
            s.connect(InetSocketAddress(up.host, up.port), TIMEOUT)
            s.soTimeout = TIMEOUT
            if (up.kind == PKind.HTTPS) {
                val ssl = SSLSocketFactory.getDefault() as SSLSocketFactory
                val tls = ssl.createSocket(s, up.host, up.port, true) as SSLSocket
                tls.sslParameters = tls.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                tls.startHandshake()
                return tls
            }
            return s
        } catch (e: Exception) {
            try { s.close() } catch (_: Exception) {}
            throw e
        }
    }

    /**
     * Open a tunnel to host:port through the proxy.
     * The socket comes back with no read timeout, ready to carry the session.
     */
    fun open(up: Upstream, host: String, port: Int): Socket {
        val s = openProxy(up)
        try {
            if (up.kind == PKind.SOCKS5) socks5(s, up, host, port)
            else httpConnect(s, up, host, port)
            s.soTimeout = 0
            return s
        } catch (e: Exception) {
            try { s.close() } catch (_: Exception) {}
            throw e
        }
    }

    fun basic(up: Upstream): String =
        Base64.encodeToString("${up.user}:${up.pass}".toByteArray(), Base64.NO_WRAP)

    /* ---------- HTTP CONNECT ---------- */

    private fun httpConnect(s: Socket, up: Upstream, host: String, port: Int) {
        val target = if (host.contains(':')) "[$host]:$port" else "$host:$port"
        val req = StringBuilder()
            .append("CONNECT ").append(target).append(" HTTP/1.1\r\n")
            .append("Host: ").append(target).append("\r\n")
        if (up.hasAuth) req.append("Proxy-Authorization: Basic ").append(basic(up)).append("\r\n")
        req.append("\r\n")
        s.getOutputStream().apply { write(req.toString().toByteArray()); flush() }
        val head = readHead(s.getInputStream())
        val code = head.lineSequence().first().split(" ").getOrNull(1)?.toIntOrNull() ?: 0
        if (code == 407) throw IOException("The proxy rejected the username or password (407).")
        if (code !in 200..299) throw IOException("The proxy refused the connection ($code).")
    }

    /* ---------- SOCKS5 ---------- */

    private fun socks5(s: Socket, up: Upstream, host: String, port: Int) {
        val o = s.getOutputStream()
        val i = DataInputStream(s.getInputStream())

        // Offer user/pass as well as no-auth when we have credentials.
        o.write(if (up.hasAuth) byteArrayOf(5, 2, 0, 2) else byteArrayOf(5, 1, 0))
        o.flush()

        if (i.readUnsignedByte() != 5) throw IOException("That is not a SOCKS5 proxy.")
        when (val method = i.readUnsignedByte()) {
            0 -> { /* no authentication required */ }
            2 -> {
                if (!up.hasAuth) throw IOException("The proxy needs a username and password.")
                val u = up.user.toByteArray(); val p = up.pass.toByteArray()
                o.write(ByteArrayOutputStream().apply {
                    write(1); write(u.size); write(u); write(p.size); write(p)
                }.toByteArray())
                o.flush()
                i.readUnsignedByte() // version
                if (i.readUnsignedByte() != 0) throw IOException("The proxy rejected the username or password.")
            }
            else -> throw IOException("The proxy offers no login method we support.")
        }

        // CONNECT by domain name — let the proxy do the lookup, so "host.example"
        // works even where this phone has no DNS. IP literals go as ATYP 1 or 4.
        val out = ByteArrayOutputStream()
        out.write(5); out.write(1); out.write(0)
        if (host.contains(':') || host.matches(Regex("[0-9.]*$"))) {
            val addr = InetAddress.getByName(host).address
            out.write(if (addr.size == 4) 1 else 4); out.write(addr)
        } else {
            val name = host.toByteArray()
            out.write(3); out.write(name.size); out.write(name)
        }
        out.write((port shr 8) and 0xFF); out.write(port and 0xFF)
        o.write(out.toByteArray()); o.flush()

        // Reply: VER REP RSV ATYP BND.ADDR BND.PORT — read it all, or the next
        // read off this socket starts in the wrong place.
        i.readUnsignedByte()
        val rep = i.readUnsignedByte()
        i.readUnsignedByte()
        val atyp = i.readUnsignedByte()
        if (rep != 0) throw IOException("The proxy could not reach the destination (code $rep).")
        when (atyp) {
            1 -> i.readFully(ByteArray(4 + 2))
            4 -> i.readFully(ByteArray(16 + 2))
            3 -> i.readFully(ByteArray(i.readUnsignedByte() + 2))
            else -> i.readFully(ByteArray(0 + 2))
        }
    }

    /** Read bytes from a plain stream until the blank line that ends an HTTP head. */
    fun readHead(inp: java.io.InputStream): String {
        val b = ByteArrayOutputStream()
        var n = 0
        while (true) {
            val c = inp.read()
            if (c < 0) throw IOException("The proxy closed the connection.")
            b.write(c)
            n = when {
                c == if (n % 2 == 0) 13 else 10 -> n + 1   // \r\n\r\n
                c == 13 -> 1
                else -> 0
            }
            if (n == 4) break
            if (b.size() > 32768) throw IOException("The proxy's reply is too large.")
        }
        return b.toString("ISO-8859-1")
    }

    fun short(e: Throwable): String = (e.message ?: e.javaClass.simpleName).take(160)
}
