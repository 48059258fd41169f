package xyz.garlador.app

import android.net.Network
import android.net.NetworkCapabilities
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridge between the web UI and the native engines: the UI posts actions
 * through [post], and results go back through `window.__garladorNative(json)`.
 */
class Host(private val act: MainActivity, private val web: WebView) {

    private var proxy: LocalProxy? = null
    @Volatile private var proxyId: String? = null
    private val pool = Executors.newCachedThreadPool()
    private val vault = Vault(act)
    @Volatile private var proxyLabel = ""
    private val engine = VpnEngine(act, { emit(it) }, { t, l -> log(t, l) })

    fun emit(o: JSONObject) {
        // The page gets the JSON as a quoted JS string literal, so it must parse it. Until the
        // page defines `__garladorNative`, the `&&` guard drops the message without a script error.
        val js = "window.__garladorNative && window.__garladorNative(${JSONObject.quote(o.toString())})"
        // `emit` is called from pool threads, and `evaluateJavascript` has to run on the WebView's
        // thread, so the call is posted to it.
        web.post { web.evaluateJavascript(js, null) }
    }

    fun log(text: String, level: String) =
        emit(JSONObject().put("action", "log").put("text", text).put("level", level))

    fun toast(text: String) = emit(JSONObject().put("action", "toast").put("text", text))

    @JavascriptInterface
    fun post(json: String) {
        // Every action runs on the pool, off the JavaScript bridge thread. A failure, including
        // malformed JSON, comes back to the page as an error log line.
        pool.execute {
            try {
                val o = JSONObject(json)
                // A missing payload becomes an empty object, so handlers read empty strings and
                // defaults.
                val action = o.optString("action"); val p = o.optJSONObject("payload") ?: JSONObject()
                handle(action, p)
            } catch (e: Exception) {
                log("[Host] ${e.message}", "error")
            }
        }
    }

    private fun handle(action: String, p: JSONObject) {
        when (action) {
            "ready" -> emit(JSONObject().put("action", "hostInfo").put("version", act.versionName()))

            "connect" -> connect(p)

            "disconnect" -> engine.stop()

            "queryStatus" -> emit(JSONObject().put("action", "statusQueryResponse")
                .put("status", engine.status).put("assignedIp", engine.vpnIp())
                .put("isRunning", engine.active))

            "queryWifi" -> emit(JSONObject().put("action", "wifiState").put("ssid", JSONObject.NULL))

            "setKillSwitch" -> {
                toast("Turn on “Block connections without VPN” in Android’s VPN settings.")
                act.openVpnSettings()
            }

            "setIpv6Shield" -> Unit

            "saveFile" -> act.saveFile(p.optString("name"), p.optString("content"))

            "saveCredential" -> vault.put(p.optString("profileId"), p.optString("username"), p.optString("password"))

            "deleteCredential" -> vault.remove(p.optString("profileId"))

            "pingHosts" -> ping(p.optJSONArray("items") ?: JSONArray())

            "pickApp" -> listApps()

            "launchApp" -> launchApp(p.optString("path"))

            "gatewayCheck" -> gatewayCheck()

            "openUrl" -> { p.optString("url").let { if (it.startsWith("http") || it.startsWith("mailto:")) act.openUrl(it) } }

            "saveSettings" -> Unit

            // ── Proxy engine (native). ──
            "proxyTest" -> proxyTest(p)
            "proxyConnect" -> proxyConnect(p)
            "proxyDisconnect" -> stopProxy()
        }
    }

    // ── Connect ──────────────────────────────────────────────────────────────

    private fun connect(p: JSONObject) {
        // Starting the VPN first tears down the local proxy and announces it as disconnected.
        if (proxyId != null) stopProxy()

        // Stored credentials fill in when the form leaves the username empty.
        var user = p.optString("username"); var pass = p.optString("password")
        // Both user and password come from the vault here, so a typed password with an empty
        // username is replaced.
        if (user.isEmpty()) vault.get(p.optString("profileId"))?.let { user = it.first; pass = it.second }

        act.ensureVpnPermission(
            onGranted = { pool.execute { engine.start(p, user, pass) } },
            onDenied = {
                emit(JSONObject().put("action", "statusChanged").put("status", "DISCONNECTED")
                    .put("info", JSONObject().put("reason", "permission")))
            },
        )
    }

    // ── Ping ─────────────────────────────────────────────────────────────────

    /**
     * Round trip times for each item: the best of three ICMP echoes, and
     * where none answers, the time it takes to open a TCP connection to the
     * item's port. Unmeasured items report -1.
     */
    private fun ping(items: JSONArray) {
        val results = JSONArray()
        val threads = (0 until items.length()).map { i ->
            val o = items.getJSONObject(i)
            Thread {
                // The value stays -1 when the lookup fails, nothing answers, or the TCP connect
                // fails.
                var ms = -1L
                try {
                    val address = java.net.InetAddress.getByName(o.optString("host"))
                    // A missing or non-numeric port gives 0, which turns off the TCP fallback.
                    val port = o.optString("port").toIntOrNull() ?: 0
                    repeat(3) {   // the best of three
                        val t = System.nanoTime()
                        if (address.isReachable(1500)) {
                            val d = (System.nanoTime() - t) / 1_000_000
                            // Keeps the fastest answer. For example, replies of 40 ms, none and 35
                            // ms report 35.
                            if (ms < 0 || d < ms) ms = d
                        }
                    }
                    if (ms < 0 && port > 0) {
                        // No echo answered; time a TCP connect instead.
                        val t = System.nanoTime()
                        // A refused or timed-out connect throws, so ms stays -1.
                        java.net.Socket().use { it.connect(java.net.InetSocketAddress(address, port), 2000) }
                        ms = (System.nanoTime() - t) / 1_000_000
                    }
                } catch (_: Exception) {
                }
                // Item threads finish in any order and JSONArray has no locking of its own, so
                // results are added under a lock and may arrive out of order.
                synchronized(results) { results.put(JSONObject().put("id", o.optString("id")).put("ms", ms)) }
            }.apply { start() }
        }
        // Each join waits up to 6 s. One item can take 3 × 1500 + 2000 = 6500 ms, and a thread
        // still running is not counted in this emit.
        threads.forEach { it.join(6000) }
        emit(JSONObject().put("action", "pingResult").put("results", results))
    }

    // ── Split tunneling and launching ────────────────────────────────────────

    /** The launchable apps other than this one, one per package, sorted by label. */
    private fun listApps() {
        val pm = act.packageManager
        val probe = android.content.Intent(android.content.Intent.ACTION_MAIN)
            .addCategory(android.content.Intent.CATEGORY_LAUNCHER)
        val out = JSONArray()
        // Only the first activity of each package is kept, with its label.
        pm.queryIntentActivities(probe, 0)
            .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
            .filter { it.first != act.packageName }
            .distinctBy { it.first }
            .sortedBy { it.second.lowercase() }
            .forEach { (pkg, name) ->
                out.put(JSONObject().put("name", name).put("pkg", pkg))
            }
        emit(JSONObject().put("action", "appList").put("apps", out))
    }

    private fun launchApp(pkg: String) {
        val intent = act.packageManager.getLaunchIntentForPackage(pkg)
        if (intent == null) {
            toast("That app is not installed.")
            return
        }
        act.startActivity(intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Asks for the public address twice, once over a non-VPN Network with
     * internet access and once over the VPN Network, and compares the two
     * answers. The check passes only when both are known and they differ.
     */
    private fun gatewayCheck() {
        val cm = act.getSystemService(android.net.ConnectivityManager::class.java)
        var underlying: Network? = null
        var tunnel: Network? = null
        for (network in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            // If several networks match, the last one in the list is used.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) tunnel = network
            else if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) underlying = network
        }
        val direct = gatewayCheckIp(underlying)
        val via = if (tunnel != null) gatewayCheckIp(tunnel) else ""

        // An empty answer means the lookup failed, so both must be non-empty before they are
        // compared.
        val ok = via.isNotEmpty() && direct.isNotEmpty() && via != direct
        emit(JSONObject().put("action", "gatewayCheckResult")
            .put("result", JSONObject()
                .put("ok", ok)
                .put("directIp", direct)
                .put("tunnelIp", via)))
    }

    /**
     * The public address as seen through this Network, or an empty string
     * when there is no Network or the lookup fails. `Network.openConnection`
     * binds only this one connection to the Network.
     */
    private fun gatewayCheckIp(network: Network?): String {
        if (network == null) return ""
        return try {
            val conn = network.openConnection(URL("https://api.ipify.org")) as HttpURLConnection
            conn.connectTimeout = 7000
            conn.readTimeout = 7000
            // The body is the address as plain text. trim drops any trailing newline.
            try { BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }.trim() }
            finally { conn.disconnect() }
        } catch (_: Exception) {
            ""
        }
    }

    // ── Local proxy ──────────────────────────────────────────────────────────

    /**
     * Build the upstream out of the proxy profile. The password is the one
     * passed in, else the profile's own, else the one stored in the vault.
     */
    private fun upstream(p: JSONObject, typedPass: String?): Upstream {
        val id = p.optString("id")
        val user = p.optString("user")
        val pass = typedPass
            ?: p.optString("pass").takeIf { it.isNotEmpty() }
            ?: vault.get("proxy-$id")?.second
            ?: ""
        return Upstream(PKind.parse(p.optString("type")), p.optString("host").trim(),
            p.optString("port").toIntOrNull() ?: 0, user, pass)
    }

    private fun proxyTest(p: JSONObject) {
        // A failure while building the upstream also becomes a reachable=false result and not an
        // error log.
        val result = try { ProxyTester.run(upstream(p, null)) }
                     catch (e: Exception) { JSONObject().put("reachable", false).put("error", Chain.short(e)) }
        emit(JSONObject().put("action", "proxyTestResult").put("tag", p.optString("tag")).put("result", result))
    }

    private fun proxyStatus(state: String, id: String? = null, port: Int = 0,
                            label: String = "", err: String? = null) {
        val o = JSONObject().put("action", "proxyStatus").put("state", state)
            .put("id", id ?: JSONObject.NULL).put("port", port)
            .put("systemProxy", true).put("label", label)
        if (err != null) o.put("error", err)
        emit(o)
    }

    private fun proxyConnect(p: JSONObject) {
        val id = p.optString("id")
        // Refused while the VPN engine runs, because both need the one VPN slot.
        if (engine.active) {
            proxyStatus("error", err = "Disconnect the VPN first. Android allows one VPN at a time.")
            return
        }
        // Silent, so the page sees connecting and not a disconnected status first.
        stopProxy(announce = false)
        val up = upstream(p, null)
        proxyStatus("connecting", id)
        if (p.optBoolean("pretest", true)) {
            val t = ProxyTester.run(up)
            // Fails when unreachable, when authOk is explicitly false (missing counts as true), or
            // when neither HTTPS nor HTTP works through it.
            if (!t.optBoolean("reachable") || !t.optBoolean("authOk", true) ||
                (!t.optBoolean("https") && !t.optBoolean("http"))) {
                proxyStatus("error", err = t.optString("error", "The proxy did not answer."))
                return
            }
        }

        val chain = LocalProxy(up) { t, l -> log(t, l) }
        // The port returned here is the one passed to the service and the UI.
        val port = chain.start(18080)
        // Set before asking for permission, so the denial path's stopProxy can stop this chain.
        synchronized(this) { proxy?.stop(); proxy = chain; proxyId = id; proxyLabel = up.label }

        // Optional list of packages to send through the proxy.
        val apps = p.optJSONArray("apps")

        act.ensureVpnPermission(
            onGranted = {
                val intent = android.content.Intent(act, ProxyVpnService::class.java)
                    .putExtra("port", port)
                apps?.let { arr ->
                    intent.putStringArrayListExtra("apps", ArrayList((0 until arr.length()).map { arr.getString(it) }))
                }
                act.startService(intent)
                proxyStatus("connected", id, port = port, label = up.label)
            },
            onDenied = {
                stopProxy(announce = false)
                proxyStatus("error", err = "Android needs your permission to apply a proxy.")
            },
        )
    }

    private fun stopProxy(announce: Boolean = true) {
        synchronized(this) { proxy?.stop(); proxy = null; proxyId = null }
        try {
            // Sent even when no proxy ran. A delivery failure is ignored, so the announcement
            // still goes out.
            act.startService(android.content.Intent(act, ProxyVpnService::class.java)
                .setAction("xyz.garlador.app.STOP_PROXY_VPN"))
        } catch (_: Exception) {}
        if (announce) proxyStatus("disconnected")
    }

    fun shutdown() {
        // Nothing is announced to the page during shutdown.
        stopProxy(announce = false)
    }
}
