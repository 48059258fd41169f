/*
 * Exercises each job end to end with a fresh Phone per test. Each test posts page messages, then
 * reads the answers in order through next, status and log. These share Phone's read position, so
 * each assertion only sees messages after the one read before it. The payload builders and the
 * WireGuard config sit in the companion and are reused by RulesTest.
 */
package xyz.garlador.app

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import java.net.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test a job of the app, each through the page's messages. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    lateinit var phone: Phone

    @Before fun start() { phone = Phone() }
    @After fun close() = phone.close()

    @Test fun startServesThePageAndAnswersReady() {
        val page = "https://appassets.androidplatform.net/assets/index.html"
        assertEquals(page, shadowOf(phone.web).lastLoadedUrl)
        // The page's own URL is served by the WebView client, and its HTML carries the bridge
        // function that receives the app's messages.
        val r = shadowOf(phone.web).webViewClient.shouldInterceptRequest(phone.web, request(page))!!
        assertEquals("text/html", r.mimeType)
        assertTrue(r.data.readBytes().decodeToString().contains("window.__garladorNative = function"))
        phone.send("ready")
        assertEquals("1.0.0", phone.next("hostInfo").getString("version"))
    }

    @Test fun connectOpenVpn() {
        phone.send("connect", openVpn())
        assertEquals("CONNECTING", phone.status())
        // next reads past the CONNECTING message, so info comes from the following statusChanged.
        val info = phone.next("statusChanged").getJSONObject("info")
        assertEquals("OpenVPN", info.getString("proto"))
        assertTrue(info.has("assignedIp"))
    }

    @Test fun splitTunnellingByAppsHandsTheEngineTheAppList() {
        phone.send("connect", openVpn(""","tunnelMode":"apps","apps":["com.example.mail"]"""))
        assertEquals("CONNECTING", phone.status()); assertEquals("CONNECTED", phone.status())
        // The engine's connect log ends with the allowed app list when tunnelMode is apps.
        assertTrue(phone.log("Connected to").endsWith("apps: com.example.mail"))
    }

    @Test fun connectWireGuard() {
        phone.send("connect", """{"protocol":"wireguard","config":"$WG","tunnelMode":"full"}""")
        assertEquals("CONNECTING", phone.status())
        assertEquals("WireGuard", phone.next("statusChanged").getJSONObject("info").getString("proto"))
        // The first traffic report after connecting counts zero bytes in.
        assertEquals(0, phone.next("traffic").getLong("bytesIn"))
        // A reconnect leaves one statistics poll, which reports every 2 s.
        phone.send("connect", """{"protocol":"wireguard","config":"$WG","tunnelMode":"full"}""")
        assertEquals("CONNECTING", phone.status()); assertEquals("CONNECTED", phone.status())
        val from = phone.got.size
        phone.idle(4500)
        // With one poll every 2 s, 4.5 s yields at most 3 reports, and a poll left over from the
        // first connect would add about two more.
        assertTrue(phone.got.drop(from).count { it.getString("action") == "traffic" } <= 3)
    }

    @Test fun disconnectAnswersDisconnectedOnce() {
        phone.send("connect", openVpn())
        assertEquals("CONNECTING", phone.status()); assertEquals("CONNECTED", phone.status())
        phone.send("disconnect")
        assertEquals("DISCONNECTED", phone.status())
        phone.idle(1000)
        // This counts over every message, not from the read position, so a late second
        // DISCONNECTED would fail the test.
        assertEquals(1, phone.got.count { it.optString("status") == "DISCONNECTED" })
    }

    @Test fun statusReportsTheTunnel() {
        phone.send("connect", """{"protocol":"wireguard","config":"$WG"}""")
        assertEquals("CONNECTING", phone.status()); assertEquals("CONNECTED", phone.status())
        phone.send("queryStatus")
        val s = phone.next("statusQueryResponse")
        assertEquals("CONNECTED 10.8.0.2 true", "${s["status"]} ${s["assignedIp"]} ${s["isRunning"]}")
    }

    @Test fun wifiAnswersNoSsid() {
        phone.send("queryWifi")
        // The ssid key must be absent or JSON null, since Robolectric reports no Wi-Fi name.
        assertTrue(phone.next("wifiState").isNull("ssid"))
    }

    @Test fun killSwitchOpensVpnSettings() {
        phone.send("setKillSwitch")
        assertTrue(phone.next("toast").getString("text").contains("Block connections without VPN"))
        // The answer is a toast naming the system option, plus a start of the VPN settings screen.
        phone.until { phone.started.any { it.action == "android.settings.VPN_SETTINGS" } }
    }

    @Test fun exportWritesTheChosenDocument() {
        phone.send("saveFile", """{"name":"garlador-log.txt","content":"line one"}""")
        // Phone answers the create-document picker with a stream it owns, so the written content
        // lands in saved.
        phone.until { phone.saved.toString() == "line one" }
    }

    @Test fun credentialsAreKeptForConnect() {
        // auth adds auth-user-pass and the payload's username is empty, so the login must come
        // from the kept credential.
        val cfg = openVpn(""","profileId":"work","username":""""", auth = true)
        // The page's actions run side by side: the credential is kept before connect is pressed.
        phone.send("saveCredential", """{"profileId":"work","username":"u","password":"p"}""")
        phone.idle(200)
        phone.send("connect", cfg)
        assertEquals("CONNECTING", phone.status()); assertEquals("CONNECTED", phone.status())
        phone.send("deleteCredential", """{"profileId":"work"}""")
        phone.idle(200)
        phone.send("connect", cfg)
        assertEquals("CONNECTING", phone.status())
        // With the credential deleted, the same config stops with reason auth_required.
        assertEquals("auth_required", phone.next("statusChanged").getJSONObject("info").getString("reason"))
    }

    @Test fun pingMeasuresEachHost() {
        phone.send("pingHosts", """{"items":[{"id":"a","host":"127.0.0.1","port":"80"},{"id":"b","host":"no.such.host","port":"80"}]}""")
        val ms = phone.next("pingResult").getJSONArray("results").let { r -> (0 until r.length()).associate { r.getJSONObject(it).let { o -> o.getString("id") to o.getLong("ms") } } }
        // Each result maps an id to milliseconds, and the unresolvable host must come back as -1.
        assertTrue(ms["a"]!! >= 0); assertEquals(-1L, ms["b"])
    }

    @Test fun appListShowsLaunchableAppsByLabel() {
        phone.send("pickApp")
        // Apps come back sorted by label, Browser before Mail, although Mail was installed first.
        assertEquals("""[{"name":"Browser","pkg":"com.example.browser"},{"name":"Mail","pkg":"com.example.mail"}]""",
            phone.next("appList").getJSONArray("apps").toString())
    }

    @Test fun launchAppStartsIt() {
        phone.send("launchApp", """{"path":"com.example.mail"}""")
        // Phone records the launcher activity start, and its component names the package.
        phone.until { phone.started.any { it.component?.packageName == "com.example.mail" } }
    }

    @Test fun gatewayCheckComparesTheTunnelWithTheDirectAddress() {
        phone.send("gatewayCheck")
        // Before connecting there is no VPN network, so tunnelIp is empty and ok is false.
        assertEquals("""{"ok":false,"directIp":"127.0.0.1","tunnelIp":""}""", phone.next("gatewayCheckResult").getJSONObject("result").toString())
        phone.send("connect", """{"protocol":"wireguard","config":"$WG"}""")
        assertEquals("CONNECTING", phone.status()); assertEquals("CONNECTED", phone.status())
        phone.send("gatewayCheck")
        assertEquals("""{"ok":true,"directIp":"127.0.0.1","tunnelIp":"127.0.0.2"}""", phone.next("gatewayCheckResult").getJSONObject("result").toString())
    }

    @Test fun openLinkOpensWebAndMailLinksOnly() {
        phone.send("openUrl", """{"url":"mailto:help@garlador.xyz"}""")
        phone.send("openUrl", """{"url":"file:///data/secret"}""")
        // true means the WebView does not load the https link itself; instead it goes out as a
        // view intent.
        assertTrue(shadowOf(phone.web).webViewClient.shouldOverrideUrlLoading(phone.web, request("https://garlador.xyz/help")))
        val views = { phone.started.filter { it.action == Intent.ACTION_VIEW }.map { it.dataString } }
        phone.until { views().size == 2 }
        // The pause gives a late file: view time to appear before the exact count is checked.
        phone.idle(300)
        assertEquals(setOf("mailto:help@garlador.xyz", "https://garlador.xyz/help"), views().toSet())
        assertEquals(2, views().size)
    }

    @Test fun proxyTestThroughHttpProxy() {
        phone.send("proxyTest", proxy("http", 3128, ""","tag":"t1""""))
        val m = phone.next("proxyTestResult")
        val r = m.getJSONObject("result")
        assertEquals("t1", m.getString("tag"))
        for (k in listOf("reachable", "https", "http", "authOk", "hidesIp")) assertTrue(k, r.getBoolean(k))
        assertEquals("127.0.0.1 127.0.0.2", "${r["directIp"]} ${r["exitIp"]}")
        assertEquals("", r.getString("country"))
    }

    @Test fun proxyConnectForwardsThroughTheUpstream() {
        // com.example.gone is not installed, yet the connect must still succeed with the installed
        // app.
        phone.send("proxyConnect", proxy("http", 3128, ""","apps":["com.example.mail","com.example.gone"]"""))
        assertEquals("connecting", phone.next("proxyStatus").getString("state"))
        val c = phone.next("proxyStatus")
        assertEquals("connected 18080 127.0.0.1:3128", "${c["state"]} ${c["port"]} ${c["label"]}")
        assertEquals("127.0.0.2", get(18080, "GET http://api.ipify.org/ HTTP/1.0\r\nHost: api.ipify.org\r\n\r\n"))
    }

    @Test fun proxyDisconnectClosesTheLocalProxy() {
        phone.send("proxyConnect", proxy("socks5", 1080, ""","pretest":false"""))
        assertEquals("connected", phone.next("proxyStatus", { it["state"] != "connecting" }).getString("state"))
        phone.send("proxyDisconnect")
        assertEquals("disconnected", phone.next("proxyStatus").getString("state"))
        // A refused connection to 18080 shows the local listener is closed.
        assertTrue(runCatching { Socket("127.0.0.1", 18080).close() }.isFailure)
    }

    @Test fun fileChooserHandsTheChosenFileToThePage() {
        var chosen: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        // Phone answers the get-content picker with chosen.ovpn, which the shadowed parseResult
        // turns into one Uri.
        shadowOf(phone.web).webChromeClient.onShowFileChooser(phone.web, ValueCallback { chosen = it }, params)
        phone.until { chosen != null }
        assertEquals("content://documents/chosen.ovpn", chosen!!.single().toString())
    }

    @Test fun backAsksThePageFirst() {
        // Fires the app's registered back callback, the one that Phone's predictive-back setting
        // routes the gesture to.
        phone.act.window.decorView.viewRootImpl.onBackInvokedDispatcher.topCallback.onBackInvoked()
        val w = shadowOf(phone.web)
        assertTrue(w.lastEvaluatedJavascript.contains("garladorBack"))
        // true from the page means it handled back itself, so the task stays in front; false lets
        // the activity move the task back.
        w.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertTrue(!shadowOf(phone.act).isTaskMovedToBack)
        w.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(shadowOf(phone.act).isTaskMovedToBack)
    }

    companion object {
        /**
         * \n stays a literal backslash and n in these raw strings, so it becomes a JSON escape
         * once spliced into a payload. The address and endpoint are the values other tests expect.
         */
        val WG = """[Interface]\nPrivateKey = ${"E".repeat(43)}=\nAddress = 10.8.0.2/32\n""" +
            """[Peer]\nPublicKey = ${"I".repeat(43)}=\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\n"""

        /** A connect payload for an OpenVPN config whose remote is the OpenVPN server's port. */
        fun openVpn(extra: String = "", auth: Boolean = false) =
            """{"protocol":"openvpn","name":"Work","config":"client\nremote 127.0.0.1 ${Phone.vpnServer.localPort} tcp\n""" +
            (if (auth) """auth-user-pass\n""" else "") + "\"$extra}"

        /**
         * extra is spliced after the last field, so it must start with a comma; the port goes in
         * as a string.
         */
        fun proxy(type: String, port: Int, extra: String = "") =
            """{"id":"7","type":"$type","host":"127.0.0.1","port":"$port","user":"${Phone.USER}","pass":"${Phone.PASS}"$extra}"""

        /** Sends a raw request to 127.0.0.1:[port] and returns the body of the answer. */
        fun get(port: Int, request: String) = Socket("127.0.0.1", port).use {
            // readBytes waits for the server to close, which HTTP/1.0 asks for, and the timeout
            // bounds a server that never closes.
            it.soTimeout = 10_000
            it.getOutputStream().write(request.toByteArray())
            // The body is whatever follows the last blank line, so a CONNECT's own response header
            // is skipped as well.
            it.getInputStream().readBytes().decodeToString().substringAfterLast("\r\n\r\n")
        }

        /**
         * A main-frame GET for the given URL, with a gesture and no headers.
         */
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
    }
}

/**
 * Reads the next statusChanged, skipping other messages, and moves the read position past it.
 */
fun Phone.status(): String = next("statusChanged").getString("status")

/**
 * Finds the next log whose text contains the given words; earlier logs that do not match are
 * passed over for good.
 */
fun Phone.log(containing: String): String = next("log", { it.getString("text").contains(containing) }).getString("text")
