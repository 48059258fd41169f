/*
 * Every page message enters through post, which calls the Host bridge directly. Every reply leaves
 * as a script the app evaluates in the WebView. pump runs the main looper one task at a time and
 * turns each new bridge script into an entry of got. Between tasks it also records started
 * activities, answers pickers and consent, and runs started services, since each of these may
 * queue more tasks. until, next and idle all poll pump every 5 ms, and next keeps a read position
 * so answers are consumed in order.
 */
package xyz.garlador.app

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.window.WindowOnBackInvokedDispatcher
import de.blinkt.openvpn.core.OpenVPNService
import ipserver.IpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import javax.net.SocketFactory
import javax.net.ssl.SSLContext
import org.bbottema.javasocksproxyserver.SocksServer
import org.bbottema.javasocksproxyserver.auth.UsernamePasswordAuthenticator
import org.json.JSONArray
import org.json.JSONObject
import org.littleshoot.proxy.ProxyAuthenticator
import org.littleshoot.proxy.SslEngineSource
import org.littleshoot.proxy.impl.DefaultHttpProxyServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

/**
 * Plays the phone around the app under Robolectric: starts MainActivity from the manifest, posts
 * page messages through the GarladorHost bridge exactly as the page does, and collects, in order,
 * every message that the page receives. It answers as the phone's user and system would, and
 * brings up, once per JVM, what stands outside the phone: the stubs/ IP server, upstream proxies
 * (HTTP 127.0.0.1:3128, HTTPS 3129, SOCKS5 1080, login [USER]/[PASS]) and an OpenVPN server's port.
 */
class Phone {
    /**
     * The outside servers live in the companion so they start once per JVM; their ports are fixed,
     * so a second start would collide.
     */
    companion object {
        const val USER = "garlador"
        const val PASS = "letmein"
        private val lo: InetAddress = InetAddress.getByName("127.0.0.1")

        /** Stands for an OpenVPN server: a TCP listener on this machine. */
        val vpnServer: ServerSocket by lazy { ServerSocket(0, 50, lo) }

        /**
         * Evaluated only for its side effect of starting the servers.
         */
        private val outside by lazy {
            IpServer.start()
            val auth = object : ProxyAuthenticator {
                // A missing name or password fails.
                override fun authenticate(u: String?, p: String?) = u == USER && p == PASS
                override fun getRealm() = "garlador"
            }
            val tls = object : SslEngineSource {
                // Server-mode engines for the HTTPS proxy on 3129, built from the JVM's default
                // SSL context.
                override fun newSslEngine() = SSLContext.getDefault().createSSLEngine().apply { useClientMode = false }
                override fun newSslEngine(h: String?, p: Int) = SSLContext.getDefault().createSSLEngine(h, p)
            }
            // The HTTP and HTTPS proxies' requests leave from 127.0.0.2.
            for (port in listOf(3128, 3129)) DefaultHttpProxyServer.bootstrap()
                .withAddress(InetSocketAddress(lo, port)).withProxyAuthenticator(auth)
                .withNetworkInterface(InetSocketAddress("127.0.0.2", 0))
                .apply { if (port == 3129) withSslEngineSource(tls).withAuthenticateSslClients(false) }.start()
            SocksServer(1080).setAuthenticator(object : UsernamePasswordAuthenticator(false) {
                override fun validate(u: String, p: String) = u == USER && p == PASS
            }).start()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    init {
        // Touching outside starts the servers before the activity can reach them.
        outside
        // The back gesture goes to the app's own callbacks, as the manifest's
        // enableOnBackInvokedCallback asks; the manifest compiled here cannot carry it (README).
        ReflectionHelpers.setStaticField(WindowOnBackInvokedDispatcher::class.java, "ALWAYS_ENFORCE_PREDICTIVE_BACK", true)
    }
    /**
     * setup() runs the activity through create, start and resume, so the WebView and bridge exist
     * for the lines below.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val act: MainActivity = controller.get()
    /**
     * The WebView is the first child of the content view's first child, so a layout change there
     * breaks this lookup.
     */
    val web = (act.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView
    /**
     * This is the very object the page calls, so post takes the page's path.
     */
    private val host = shadowOf(web).getJavascriptInterface("GarladorHost") as Host

    /** Every message the page received, in order; [next] reads on from [seen]. */
    val got = mutableListOf<JSONObject>()
    /**
     * Index of the first message that next has not read yet.
     */
    private var seen = 0
    /**
     * Compared by identity, so a script only counts when the WebView hands over a new string.
     */
    private var lastJs: String? = null
    /**
     * Keyed by class name so each service is created once, as on a device.
     */
    private val services = mutableMapOf<String, Service>()
    private var startId = 0

    /** The activities the app started, pickers too, oldest first. */
    val started = mutableListOf<Intent>()
    /** The user's answer to the VPN consent dialog. */
    var consent = true
    /** What the document picker's chosen document received. */
    val saved = ByteArrayOutputStream()

    private val cm = app.getSystemService(ConnectivityManager::class.java)
    /**
     * Network ids 100 and 101 are the Wi-Fi and VPN networks.
     */
    private val vpn = ShadowNetwork.newInstance(101)

    init {
        // A non-null prepare result makes the app ask for consent through an activity result,
        // which answerPickers answers from consent.
        ShadowVpnService.setPrepareResult(Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"))
        // A Wi-Fi network with internet; the VPN network (added while a tunnel is CONNECTED) sends
        // its requests from 127.0.0.2.
        shadowOf(cm).clearAllNetworks()
        addNetwork(ShadowNetwork.newInstance(100), ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(vpn).setSocketFactory(object : SocketFactory() {
            override fun createSocket() = Socket().apply { bind(InetSocketAddress("127.0.0.2", 0)) }
            override fun createSocket(h: String, p: Int) = createSocket().apply { connect(InetSocketAddress(h, p)) }
            override fun createSocket(h: String, p: Int, la: InetAddress?, lp: Int) = createSocket(h, p)
            override fun createSocket(a: InetAddress, p: Int) = createSocket().apply { connect(InetSocketAddress(a, p)) }
            override fun createSocket(a: InetAddress, p: Int, la: InetAddress?, lp: Int) = createSocket(a, p)
        })
        // Two launchable apps.
        val pm = shadowOf(app.packageManager)
        for ((pkg, label) in listOf("com.example.mail" to "Mail", "com.example.browser" to "Browser")) {
            pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } })
            val cn = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(cn).nonLocalizedLabel = label
            pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // bindService hands back the OpenVPN service's binder, as Android does.
        val openVpn = ComponentName(app, OpenVPNService::class.java)
        // The binder comes from the same cached instance that runServices starts, so bound and
        // started calls reach one service.
        shadowOf(app).setComponentNameAndServiceForBindService(openVpn, service(openVpn).onBind(null))
    }

    private fun addNetwork(n: android.net.Network, type: Int, transport: Int) {
        shadowOf(cm).addNetwork(n, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(n, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(transport)
            // Only non-VPN networks get the internet capability.
            if (transport != NetworkCapabilities.TRANSPORT_VPN) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    /** Posts one page message, as the page does. */
    fun post(json: String) = host.post(json)

    /**
     * payload is spliced in raw, so it must already be JSON text.
     */
    fun send(action: String, payload: String = "{}") = post("""{"action":"$action","payload":$payload}""")

    /** Plays the phone until [done] holds, for at most 20 s. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out; the page got $got")
            // Sleeping 5 ms between pumps lets background threads post their answers.
            pump(); Thread.sleep(5)
        }
    }

    /** Waits for the next message with [action] after the last one read, and reads it. */
    fun next(action: String, where: (JSONObject) -> Boolean = { true }): JSONObject {
        var i = -1
        // Example: got holds log, statusChanged, log and seen is 0; next("statusChanged") returns
        // index 1 and sets seen to 2, so the first log can no longer be read.
        until { i = (seen until got.size).firstOrNull { got[it].getString("action") == action && where(got[it]) } ?: -1; i >= 0 }
        seen = i + 1
        return got[i]
    }

    /** Plays the phone for [ms] milliseconds. */
    fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // Plays until the deadline passes, so messages arriving in that time still reach got.
        until { System.currentTimeMillis() > end }
    }

    /** Runs the main looper's tasks one by one, reading what each hands the page. */
    private fun pump() {
        val looper = shadowOf(Looper.getMainLooper())
        do {
            // Runs at most one task before checking the script, so each task's message is caught
            // before a later task replaces it.
            if (!looper.isIdle) looper.runOneTask()
            val js = shadowOf(web).lastEvaluatedJavascript
            // The prefix filters out other evaluated scripts, such as the back query.
            if (js != null && js !== lastJs && js.startsWith("window.__garladorNative &&")) {
                lastJs = js
                // The call's argument is a JSON string literal, so wrapping it in brackets lets
                // JSONArray unescape it, and dropLast removes the closing parenthesis. Example:
                // __garladorNative("{\"action\":\"x\"}") yields ["{\"action\":\"x\"}"] and then
                // the object {"action":"x"}.
                val m = JSONObject(JSONArray("[" + js.substringAfter("__garladorNative(").dropLast(1) + "]").getString(0))
                got.add(m)
                // The VPN network exists only while the last status was CONNECTED; any other
                // status removes it.
                if (m.optString("action") == "statusChanged") tunnel(m.getString("status") == "CONNECTED")
            }
            // Drains every activity started since the last pass.
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { started.add(it) }
            answerPickers()
            runServices()
        } while (!looper.isIdle)
    }

    /** While a tunnel is CONNECTED the phone has a VPN network with an IPv4 address. */
    private fun tunnel(up: Boolean) {
        if (!up) return shadowOf(cm).removeNetwork(vpn)
        addNetwork(vpn, ConnectivityManager.TYPE_VPN, NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(cm).setLinkProperties(vpn, LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName("10.8.0.2"), 32)) })
    }

    private fun answerPickers() {
        // Handles one result per pass, and the surrounding loop picks up the rest.
        val r = shadowOf(act).nextStartedActivityForResult ?: return
        var code = Activity.RESULT_OK
        val data = when (r.intent.action) {
            // The document's URI ends with the suggested title, and its output stream is saved, so
            // the app's writes land there.
            Intent.ACTION_CREATE_DOCUMENT -> Intent().setData(Uri.parse("content://documents/" + r.intent.getStringExtra(Intent.EXTRA_TITLE)))
                .also { shadowOf(app.contentResolver).registerOutputStream(it.data, saved) }
            Intent.ACTION_GET_CONTENT -> Intent().setData(Uri.parse("content://documents/chosen.ovpn"))
            else -> { if (!consent) code = Activity.RESULT_CANCELED; null }   // the VPN consent dialog
        }
        // Feeds the answer back as the activity result the app waits for.
        shadowOf(act).receiveResult(r.intent, code, data)
    }

    /** Runs the services that the app started, one instance a service, as Android does. */
    private fun runServices() {
        while (true) {
            val i = shadowOf(app).nextStartedService ?: return
            // An intent without a component throws here, and ++startId gives each start its own
            // id.
            service(i.component!!).onStartCommand(i, 0, ++startId)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun service(cn: ComponentName) = services.getOrPut(cn.className) {
        // create() runs onCreate once, when the class is first seen.
        Robolectric.buildService(Class.forName(cn.className) as Class<Service>).create().get()
    }

    /** The user disconnects and leaves the app. */
    fun close() {
        // Both disconnects go out even if nothing is connected, and the pause lets their answers
        // and service stops run before the activity is destroyed.
        send("disconnect"); send("proxyDisconnect")
        idle(200)
        act.finish()
        controller.pause().stop().destroy()
    }
}
