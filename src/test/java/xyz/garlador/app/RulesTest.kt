/*
 * Covers the rules beneath the jobs: proxy checks and forwarding through each upstream kind, PKind
 * names, split-tunnel routes, OpenVPN state mapping, failed starts, and refused or malformed
 * requests. Each test reuses JobsTest's payload builders and a fresh Phone, reading answers in
 * order.
 */
package xyz.garlador.app

import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.VpnStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.garlador.app.JobsTest.Companion.WG
import xyz.garlador.app.JobsTest.Companion.get
import xyz.garlador.app.JobsTest.Companion.openVpn
import xyz.garlador.app.JobsTest.Companion.proxy

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    lateinit var phone: Phone

    @Before fun start() { phone = Phone() }
    @After fun close() = phone.close()

    /**
     * Sends one proxyTest and returns the result object of its answer.
     */
    private fun proxyTest(payload: String) = phone.run { send("proxyTest", payload); next("proxyTestResult").getJSONObject("result") }

    @Test fun chainGoesThroughHttpsAndSocks5AndReportsAWrongLogin() {
        val https = proxyTest(proxy("https", 3129))
        // The HTTPS proxy on 3129 also sends from 127.0.0.2.
        assertEquals("true true 127.0.0.2", "${https["https"]} ${https["http"]} ${https["exitIp"]}")
        // Its certificate names 127.0.0.1, not localhost.
        val named = proxyTest(proxy("https", 3129).replace("127.0.0.1", "localhost"))
        // A failed TLS handshake fails both checks.
        assertEquals("false false", "${named["https"]} ${named["http"]}")
        val socks = proxyTest(proxy("socks5", 1080))
        assertEquals("true 127.0.0.1 false", "${socks["authOk"]} ${socks["exitIp"]} ${socks["hidesIp"]}")
        for (kind in listOf("http" to 3128, "socks5" to 1080))
            // A wrong password must turn authOk false for both HTTP and SOCKS5.
            assertFalse(proxyTest(proxy(kind.first, kind.second).replace(Phone.PASS, "wrong")).getBoolean("authOk"))
    }

    @Test fun localProxyForwardsPlainHttpBesideConnect() {
        phone.send("proxyConnect", proxy("socks5", 1080))
        assertEquals("connected", phone.next("proxyStatus", { it["state"] != "connecting" }).getString("state"))
        // Through a SOCKS5 upstream, both request forms exit from 127.0.0.1.
        assertEquals("127.0.0.1", get(18080, "GET http://api.ipify.org/?x=1 HTTP/1.0\r\nHost: api.ipify.org\r\n\r\n"))
        // CONNECT and the tunnelled GET share one socket, and get keeps only the final body,
        // skipping the CONNECT reply.
        assertEquals("127.0.0.1", get(18080, "CONNECT api.ipify.org:80 HTTP/1.1\r\n\r\nGET / HTTP/1.0\r\nHost: api.ipify.org\r\n\r\n"))
    }

    @Test fun proxyKindNames() {
        // Case does not matter: socks5h and Socks map to SOCKS5, and unknown or null names fall
        // back to HTTP.
        assertEquals(listOf(PKind.HTTPS, PKind.SOCKS5, PKind.SOCKS5, PKind.SOCKS5, PKind.HTTP, PKind.HTTP),
            listOf("HTTPS", "socks5", "socks5h", "Socks", "ftp", null).map { PKind.parse(it) })
    }

    @Test fun splitRulesBecomeRoutes() {
        // The replace adds redirect-gateway def1 to the config, and \\n becomes a JSON escape in
        // the payload.
        phone.send("connect", openVpn(""","tunnelMode":"only","splitRules":["10.0.0.0/8"," # office","bad/rule","localhost"]""")
            .replace("client", "client\\nredirect-gateway def1"))
        assertEquals("CONNECTING", phone.status())
        // The skip log must come before CONNECTED, since status reads on from it.
        assertTrue(phone.log("Skipped rule 'bad/rule'").isNotEmpty())
        assertEquals("CONNECTED", phone.status())
        assertTrue(phone.log("Connected").contains("routes: 10.0.0.0 255.0.0.0 vpn_gateway; 127.0.0.1 255.255.255.255 vpn_gateway;"))
        phone.send("disconnect"); assertEquals("DISCONNECTED", phone.status())
        phone.send("connect", openVpn(""","tunnelMode":"bypass","splitRules":["192.168.1.0/24"]""").replace("client", "client\\nredirect-gateway def1"))
        assertEquals("CONNECTING", phone.status()); assertEquals("CONNECTED", phone.status())
        // bypass keeps the default route and sends each rule to net_gateway.
        assertTrue(phone.log("Connected").contains("routes: default; 192.168.1.0 255.255.255.0 net_gateway;"))
        phone.send("disconnect"); assertEquals("DISCONNECTED", phone.status())
        phone.send("connect", """{"protocol":"wireguard","config":"$WG","tunnelMode":"only","splitRules":["10.0.0.0/8"]}""")
        // For WireGuard the only mode is not applied, and the log says the full tunnel is used.
        assertTrue(phone.log("using the full tunnel").isNotEmpty())
    }

    @Test fun openVpnStatesBecomeStatus() {
        phone.send("connect", openVpn())
        assertEquals("CONNECTING", phone.status()); assertEquals("CONNECTED", phone.status())
        VpnStatus.updateByteCount(4096, 2048)
        val t = phone.next("traffic")
        // The speeds scale with the counts: 4096 and 2048 bytes report 2 and 1.
        assertEquals("4096 2 1", "${t["bytesIn"]} ${t["speedIn"]} ${t["speedOut"]}")
        // A drop while the tunnel is wanted is a flap, not a disconnect.
        VpnStatus.updateStateString("RECONNECTING", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED)
        VpnStatus.updateStateString("AUTH_FAILED", "", 0, ConnectionStatus.LEVEL_AUTH_FAILED)
        // The next statusChanged after CONNECTED carries auth_failed, so RECONNECTING produced
        // none.
        assertEquals("auth_failed", phone.next("statusChanged").getJSONObject("info").getString("reason"))
    }

    @Test fun failedStartsEndDisconnected() {
        phone.send("connect", """{"protocol":"openvpn","config":"client\n"}""")
        assertEquals("CONNECTING", phone.status())
        // A config without a remote line cannot start, and the log says so.
        assertTrue(phone.log("Could not start").contains("no remote"))
        assertEquals("failed", phone.next("statusChanged").getJSONObject("info").getString("reason"))
        // Replacing the private key with "bad" makes the WireGuard config invalid.
        phone.send("connect", """{"protocol":"wireguard","config":"${WG.replace("E".repeat(43), "bad")}"}""")
        assertEquals("CONNECTING", phone.status())
        assertEquals("failed", phone.next("statusChanged").getJSONObject("info").getString("reason"))
    }

    @Test fun proxyConnectRefusals() {
        phone.send("connect", """{"protocol":"wireguard","config":"$WG"}""")
        assertEquals("CONNECTING", phone.status()); assertEquals("CONNECTED", phone.status())
        phone.send("proxyConnect", proxy("http", 3128))
        // A connected tunnel blocks the local proxy, so the VPN must be disconnected first.
        assertTrue(phone.next("proxyStatus").getString("error").startsWith("Disconnect the VPN first"))
        phone.send("disconnect"); assertEquals("DISCONNECTED", phone.status())
        phone.send("proxyConnect", proxy("http", 3128).replace(Phone.PASS, "wrong"))
        // The where filter skips any proxyStatus messages before the error state.
        assertTrue(phone.next("proxyStatus", { it["state"] == "error" }).getString("error").contains("username or password"))
        // With consent false, Phone cancels the VPN consent dialog, and the proxy ends in a
        // permission error.
        phone.consent = false
        phone.send("proxyConnect", proxy("http", 3128))
        assertTrue(phone.next("proxyStatus", { it["state"] == "error" }).getString("error").contains("permission"))
    }

    @Test fun badInputsAreAnswered() {
        val empty = proxyTest(proxy("http", 3128).replace("127.0.0.1", ""))
        // Upstream's require message reaches the page as the error, with reachable false.
        assertEquals("false Enter the proxy's host.", "${empty["reachable"]} ${empty["error"]}")
        phone.send("proxyConnect", proxy("http", 3128).replace("127.0.0.1", ""))
        // proxyConnect reports the same message through a log tagged [Host].
        assertEquals("[Host] Enter the proxy's host.", phone.log("[Host]"))
        phone.send("launchApp", """{"path":"com.example.gone"}""")
        // com.example.gone was never installed, so launching it only produces a toast.
        assertEquals("That app is not installed.", phone.next("toast").getString("text"))
    }
}
