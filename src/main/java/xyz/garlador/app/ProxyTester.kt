package xyz.garlador.app

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

import org.json.JSONObject

object ProxyTester {
  // One HTTP request over an already-connected (optionally TLS) socket; reads
  // the body.
  private fun get(sock: Socket, host: String, path: String): String {
    // HTTP/1.0 with Connection: close makes the server close the stream, so readBytes ends at EOF.
    sock.getOutputStream().write((
      "GET $path HTTP/1.0\r\nHost: $host\r\nUser-Agent: garlador\r\nConnection: close\r\n\r\n"
    ).toByteArray())
    sock.getOutputStream().flush()
    // ISO-8859-1 maps each byte to one char, so the header search works on any bytes.
    val raw = sock.getInputStream().readBytes().toString(Charsets.ISO_8859_1)
    // The body starts after the first blank line; without one the whole response is returned.
    val h = raw.indexOf("\r\n\r\n"); return if (h >= 0) raw.substring(h + 4) else raw
  }

  /**
   * Returns null on any failure, with 6 s connect and read timeouts.
   */
  private fun directGet(url: String): String? = try {
    URL(url).openConnection().apply {
      connectTimeout = 6000; readTimeout = 6000
    }.inputStream.bufferedReader().readText().trim()
  } catch (_: Exception) { null }

  /**
   * Probes an upstream proxy. reachable/latencyMs describe a direct connect
   * to the proxy; https/exitIp/http/geo describe requests made through it.
   * An auth rejection from the proxy is reported as authOk=false.
   */
  fun run(up: Upstream): JSONObject {
    val out = JSONObject().put("label", up.label)
      .put("kind", up.kind.name.lowercase()).put("hasAuth", up.hasAuth)
    // 1. Is the proxy reachable?
    val t0 = System.nanoTime()
    try {
      Socket().use { it.connect(InetSocketAddress(up.host, up.port), 8000) }
      out.put("reachable", true).put("latencyMs", (System.nanoTime() - t0) / 1_000_000)
    } catch (e: Exception) {
      // An unreachable proxy returns early with no other probe fields.
      return out.put("reachable", false)
        .put("error", "Could not reach ${up.host}:${up.port}. ${Chain.short(e)}")
    }
    // 2. Fetch the exit IP over HTTPS through the proxy; plain HTTP on
    //    port 80 is checked separately.
    val dip = directGet("https://api.ipify.org")
    out.put("directIp", dip ?: "")
    var exitIp = ""
    try {
      val th = System.nanoTime()
      Chain.open(up, "api.ipify.org", 443).use { raw ->
        raw.soTimeout = 10_000
        // TLS is layered over the proxied socket; autoClose=true means closing it also closes raw.
        val ss = (SSLSocketFactory.getDefault() as SSLSocketFactory)
          .createSocket(raw, "api.ipify.org", 443, true) as SSLSocket
        ss.startHandshake()
        exitIp = get(ss, "api.ipify.org", "/").trim()
      }
      out.put("https", true).put("authOk", true).put("exitIp", exitIp)
        .put("responseMs", (System.nanoTime() - th) / 1_000_000)
    } catch (e: Exception) {
      val msg = Chain.short(e)
      // A credentials rejection from the proxy marks the auth as failed.
      out.put("https", false).put("authOk", !msg.contains("username or password"))
        .put("error", msg)
    }
    try {  // plain HTTP through the proxy
      Chain.open(up, "api.ipify.org", 80).use { raw ->
        raw.soTimeout = 10_000
        get(raw, "api.ipify.org", "/")
      }
      out.put("http", true)
    } catch (e: Exception) { out.put("http", false); if (!out.has("error")) out.put("error", Chain.short(e)) }
    // 3. Geo of the exit IP, when one was found.
    if (exitIp.isNotEmpty()) {
      directGet("http://ip-api.com/json/$exitIp?fields=country,countryCode,city,isp")?.let {
        try { val j = JSONObject(it)
          for (k in listOf("country", "countryCode", "city", "isp"))
            out.put(k, j.optString(k))
        } catch (_: Exception) {}
      }
    }
    out.put("udp", JSONObject.NULL)          // UDP is not tested
    out.put("remoteDns", true)               // host names are passed to the proxy
    // If the direct lookup failed, dip is null, so any found exit IP counts as hiding.
    out.put("hidesIp", exitIp.isNotEmpty() && exitIp != dip)
    return out
  }
}
