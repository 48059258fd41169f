package xyz.garlador.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.IBinder
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VPNLaunchHelper
import de.blinkt.openvpn.core.VpnStatus
import java.io.ByteArrayInputStream
import java.io.StringReader
import org.json.JSONObject

/**
 * Owns the active tunnel on Android.
 *
 *  - OpenVPN  -> ics-openvpn library.
 *  - WireGuard -> wireguard-android GoBackend.
 *
 * Status events go out through [connected] and [ended], which only emit on a
 * real change. While the tunnel is [wanted], a NOTCONNECTED report from the
 * OpenVPN library is ignored instead of being reported as a drop.
 */
class VpnEngine(
    private val ctx: Context,
    private val emit: (JSONObject) -> Unit,
    private val log: (String, String) -> Unit,
) {
    /**
     * Status is one of DISCONNECTED, CONNECTING or CONNECTED.
     */
    @Volatile var status = "DISCONNECTED"; private set
    /** The user's intent: we WANT this tunnel up. While true, a state dip
     *  to DISCONNECTED is transient flap, not a user-visible drop. */
    @Volatile private var wanted = false
    @Volatile private var kind = ""           // "openvpn" | "wireguard"
    @Volatile private var proto = "OpenVPN"

    // WireGuard state
    private var wgBackend: GoBackend? = null
    @Volatile private var wgRun = false
    private var wgPoll: Thread? = null
    private val wgTunnel = object : Tunnel {
        override fun getName() = "garlador"
        override fun onStateChange(newState: Tunnel.State) {}
    }

    val active get() = status == "CONNECTING" || status == "CONNECTED"

    /**
     * assignedIp is read at emit time and may be "" if the VPN network is not visible yet.
     */
    private fun statusMsg(s: String, reason: String? = null) = JSONObject().put("action", "statusChanged").put("status", s)
        .put("info", JSONObject().apply {
            if (s == "CONNECTED") { put("assignedIp", vpnIp()); put("proto", proto) }
            if (reason != null) put("reason", reason)
        })

    private fun connected() {
        if (status == "CONNECTED") return
        status = "CONNECTED"; emit(statusMsg("CONNECTED"))
    }
    private fun ended(reason: String?) {
        // These are cleared even when status is already DISCONNECTED, so a failed start still
        // stops the WireGuard poll.
        wanted = false; wgRun = false
        if (status == "DISCONNECTED") return
        status = "DISCONNECTED"; emit(statusMsg("DISCONNECTED", reason))
    }
    private fun traffic(bytesIn: Long, bytesOut: Long, speedIn: Long, speedOut: Long) = emit(
        JSONObject().put("action", "traffic").put("bytesIn", bytesIn).put("bytesOut", bytesOut)
            .put("speedIn", speedIn).put("speedOut", speedOut))

    fun vpnIp(): String {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        for (n in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(n) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                // Only the first IPv4 address of a VPN-transport network is returned. The result
                // is "" if there is none.
                cm.getLinkProperties(n)?.linkAddresses?.firstOrNull { it.address is java.net.Inet4Address }
                    ?.let { return it.address.hostAddress ?: "" }
            }
        }
        return ""
    }

    init {
        // OpenVPN state + byte counters from the ics-openvpn library.
        VpnStatus.addStateListener(object : VpnStatus.StateListener {
            override fun updateState(state: String?, msg: String?, resId: Int, level: ConnectionStatus?, intent: Intent?) {
                // Late OpenVPN events after a switch to WireGuard must not change status.
                if (kind != "openvpn") return
                when (level) {
                    // Match the mapped level, not the library's `state` string.
                    ConnectionStatus.LEVEL_CONNECTED -> connected()
                    ConnectionStatus.LEVEL_AUTH_FAILED -> ended("auth_failed")
                    // There is no prompt for input here, so waiting for credentials ends the
                    // tunnel.
                    ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT -> ended("auth_required")
                    ConnectionStatus.LEVEL_NOTCONNECTED -> {
                        // While we still want the tunnel up this is ignored.
                        if (!wanted) ended(null)
                    }
                    else -> { // CONNECTING / RECONNECTING / WAIT / …
                        // Keep the UI in sync after e.g. an OS reconnect.
                        if (wanted && status != "CONNECTING") { status = "CONNECTING"; emit(statusMsg("CONNECTING")) }
                    }
                }
                // Only OpenVPN messages get here, because of the kind check above.
                if (!msg.isNullOrBlank()) log("[OpenVPN] ${state ?: ""} $msg".trim(), "info")
            }
            override fun setConnectedVPN(uuid: String?) {}
        })
        VpnStatus.addByteCountListener { inBytes, outBytes, dIn, dOut ->
            if (kind == "openvpn" && status == "CONNECTED")
                // This uses the same divisor as the WireGuard poll, so both speed fields share one
                // scale.
                traffic(inBytes, outBytes, dIn / 2048, dOut / 2048)
        }
    }

    fun start(p: JSONObject, user: String, pass: String) {
        // The old tunnel is torn down without an emit, so the UI moves straight to CONNECTING.
        stopQuiet()
        val protocol = p.optString("protocol")
        val tunnelMode = p.optString("tunnelMode", "full")
        val apps = p.optJSONArray("apps")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        val splitRules = p.optJSONArray("splitRules")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        wanted = true // user-initiated: arm the drop guard before the emit
        status = "CONNECTING"; emit(statusMsg("CONNECTING"))
        try {
            // WireGuard only gets an app list in "apps" mode. In every other mode it runs a full
            // tunnel.
            if (protocol == "wireguard") startWireGuard(p.optString("config"), if (tunnelMode == "apps") apps else emptyList(), tunnelMode)
            else startOpenVpn(p.optString("name"), p.optString("config"), user, pass, tunnelMode, apps, splitRules)
        } catch (e: Exception) {
            log("[Tunnel] Could not start: ${e.message}", "error")
            ended("failed")
        }
    }

    private fun startOpenVpn(name: String, cfg: String, user: String, pass: String, tunnelMode: String, apps: List<String>, splitRules: List<String>) {
        kind = "openvpn"; proto = "OpenVPN"
        // Full tunnel: keep the config as it is. Split tunnel: add `route` lines.
        val finalCfg = splitConfig(cfg, tunnelMode, splitRules)
        val cp = ConfigParser()
        cp.parseConfig(StringReader(finalCfg))
        val profile = cp.convertProfile()
        profile.mName = name.ifBlank { "garlador" }
        // With an empty user, whatever auth the parsed config set is kept.
        if (user.isNotEmpty()) { profile.mUsername = user; profile.mPassword = pass }
        // App split: a whitelist of allowed apps; all other traffic bypasses the VPN.
        if (tunnelMode == "apps" && apps.isNotEmpty()) {
            profile.mAllowedAppsVpn = HashSet(apps)
            profile.mAllowedAppsVpnAreDisallowed = false
        }
        ProfileManager.setTemporaryProfile(ctx, profile)
        VPNLaunchHelper.startOpenVpn(profile, ctx, "garlador", true)
    }

    // Split mode: add `route` lines to the config (at most 500).
    // "only" = whitelist, "bypass" = blacklist.
    private fun splitConfig(cfg: String, tunnelMode: String, splitRules: List<String>): String {
        if ((tunnelMode != "only" && tunnelMode != "bypass") || splitRules.isEmpty()) return cfg
        val routes = mutableListOf<String>()
        for (rule in splitRules) {
            if (routes.size >= 500) break
            val t = rule.trim(); if (t.isEmpty() || t.startsWith("#")) continue
            val gw = if (tunnelMode == "only") "vpn_gateway" else "net_gateway"
            try {
                if ('/' in t) {
                    // CIDR: network + dotted netmask, "route <net> <mask> <gw>".
                    val (net, prefix) = t.split('/'); val pfx = prefix.toInt()
                    // The mask keeps the top pfx bits of 32, e.g. /24 gives 0xFFFFFF00, written as
                    // 255.255.255.0. A prefix that is not a number throws and the rule is skipped.
                    val mask = if (pfx == 0) 0L else (0xFFFFFFFFL shl (32 - pfx)) and 0xFFFFFFFFL
                    fun oct(n: Long) = "${(n shr 24) and 255}.${(n shr 16) and 255}.${(n shr 8) and 255}.${n and 255}"
                    routes.add("route $net ${oct(mask)} $gw")
                } else {
                    // Resolve the host to its IPv4 addresses.
                    val addrs = java.net.InetAddress.getAllByName(t)
                    // This is a blocking DNS lookup, and IPv6 results are dropped. The 500 cap is
                    // checked once per rule, so a host with several addresses can add routes past
                    // it.
                    for (a in addrs) if (a is java.net.Inet4Address) routes.add("route ${a.hostAddress} 255.255.255.255 $gw")
                }
            } catch (e: Exception) {
                log("[Tunnel] Skipped rule '$t': ${e.message}", "warn")
            }
        }
        // If every rule was skipped, the config stays as it is; in "only" mode that keeps a full
        // tunnel rather than adding route-nopull with no routes.
        if (routes.isEmpty()) return cfg
        val lines = cfg.lines()
        val out = if (tunnelMode == "only") {
            // Whitelist: drop redirect-gateway/redirect-private and add
            // route-nopull, so only the listed routes use the tunnel.
            lines.filter { !it.trim().startsWith("redirect-gateway") && !it.trim().startsWith("redirect-private") }
                .joinToString("\n") + "\n" + (listOf("route-nopull") + routes).joinToString("\n")
        } else {
            // Blacklist: keep the tunnel default; the listed routes go out
            // the real gateway.
            lines.joinToString("\n") + "\n" + routes.joinToString("\n")
        }
        return out + "\n"
    }

    private fun startWireGuard(cfg: String, allowedApps: List<String>, tunnelMode: String) {
        kind = "wireguard"; proto = "WireGuard"
        if (tunnelMode == "only" || tunnelMode == "bypass") {
            log("[Tunnel] WireGuard does not support site rules here; using the full tunnel.", "warn")
        }
        // Per-app split: add an `IncludedApplications` key to the [Interface]
        // section of the config. Empty list = full tunnel.
        val finalCfg = if (allowedApps.isEmpty()) cfg else
            Regex("(?im)^\\[Interface\\]\\s*$").replaceFirst(
                cfg, "[Interface]\nIncludedApplications = ${allowedApps.joinToString(", ")}")
        val config = Config.parse(ByteArrayInputStream(finalCfg.toByteArray(Charsets.UTF_8)))
        val backend = wgBackend ?: GoBackend(ctx.applicationContext).also { wgBackend = it }
        wgRun = true
        backend.setState(wgTunnel, Tunnel.State.UP, config)
        // onStateChange is empty and no other state source exists, so CONNECTED is emitted as soon
        // as setState returns without throwing.
        connected()
        wgPoll = Thread {           // Poll the WireGuard statistics every 2 s.
                var lastRx = 0L; var lastTx = 0L
                while (wgRun) {
                    try {
                        val st = backend.getStatistics(wgTunnel)
                        val rx = st.totalRx(); val tx = st.totalTx()
                        // The speed is the 2 s delta divided by 2048, which gives KiB/s: 4 MiB in
                        // one interval reports 2048. maxOf keeps it at zero if a counter goes
                        // back. On the first pass lastRx is 0, so the speed is the whole total /
                        // 2048.
                        traffic(rx, tx, maxOf((rx - lastRx) / 2048, 0L), maxOf((tx - lastTx) / 2048, 0L))
                        lastRx = rx; lastTx = tx
                    } catch (e: Exception) {}
                    try { Thread.sleep(2000) } catch (e: InterruptedException) { break }
                }
            }.apply { isDaemon = true; start() }
    }

    fun stop() {
        wanted = false // user intent first: the resulting drop is NOT a flap
        stopQuiet()
        ended(null) // emits DISCONNECTED unless it was already reported
    }

    /** Stop the backend without touching the user's intent or emitting —
     *  used before a (re)start. */
    private fun stopQuiet() {
        wgRun = false
        wgPoll?.interrupt() // a sleeping poll would see the next start's wgRun and run on beside it
        try { wgBackend?.setState(wgTunnel, Tunnel.State.DOWN, null) } catch (e: Exception) {}
        // isVPNActive also catches an OpenVPN tunnel still running when kind says otherwise. The
        // stop happens later, in onServiceConnected, so this returns before the tunnel is actually
        // down. By then a new OpenVPN start may have replaced the tunnel itself; that one is kept.
        if (kind == "openvpn" || VpnStatus.isVPNActive()) {
            val conn = object : ServiceConnection {
                override fun onServiceConnected(cn: ComponentName, binder: IBinder) {
                    if (!wanted || kind != "openvpn")
                        try { IOpenVPNServiceInternal.Stub.asInterface(binder).stopVPN(false) } catch (e: Exception) {}
                    try { ctx.unbindService(this) } catch (e: Exception) {}
                }
                override fun onServiceDisconnected(cn: ComponentName) {}
            }
            try {
                ctx.bindService(Intent(ctx, OpenVPNService::class.java).setAction("de.blinkt.openvpn.START_SERVICE"), conn, Context.BIND_AUTO_CREATE)
            } catch (e: Exception) {}
        }
    }
}
