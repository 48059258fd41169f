// Stand-in for ics-openvpn's engine (de.blinkt.openvpn.core), which no registry serves and which
// is a whole OpenVPN host program: it reads a few directives of the config, and a "tunnel" is a
// TCP connection to the config's remote. States go out through VpnStatus as the real one's do.
package de.blinkt.openvpn.core

import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import de.blinkt.openvpn.VpnProfile
import java.io.IOException
import java.io.Reader
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

open class ICSOpenVPNApplication : Application()

enum class ConnectionStatus {
    LEVEL_CONNECTING, LEVEL_CONNECTED, LEVEL_NOTCONNECTED, LEVEL_AUTH_FAILED, LEVEL_WAITING_FOR_USER_INPUT
}

class ConfigParser {
    private val profile = VpnProfile()

    /** Reads remote (the first), port, proto, auth-user-pass, route, route-nopull, redirect-gateway. */
    fun parseConfig(r: Reader) {
        for (line in r.readLines()) {
            val w = line.trim().split(Regex("\\s+"))
            when (w[0]) {
                "remote" -> if (profile.remoteHost.isEmpty() && w.size > 1) {
                    profile.remoteHost = w[1]
                    profile.remotePort = w.getOrNull(2)?.toIntOrNull()
                    w.getOrNull(3)?.let { profile.proto = it }
                }
                "port" -> w.getOrNull(1)?.toIntOrNull()?.let { profile.port = it }
                "proto" -> w.getOrNull(1)?.let { profile.proto = it }
                "auth-user-pass" -> profile.authUserPass = true
                "route" -> if (w.size > 1) profile.routes.add(w.drop(1).joinToString(" "))
                "route-nopull" -> profile.routeNoPull = true
                "redirect-gateway" -> profile.redirectGateway = true
            }
        }
        if (profile.remoteHost.isEmpty()) throw IOException("The config has no remote server (remote line).")
    }

    fun convertProfile() = profile
}

object ProfileManager {
    @Volatile var temporaryProfile: VpnProfile? = null; private set

    fun setTemporaryProfile(c: Context, p: VpnProfile) { temporaryProfile = p }
}

object VPNLaunchHelper {
    fun startOpenVpn(p: VpnProfile, c: Context, reason: String?, replace: Boolean) {
        ProfileManager.setTemporaryProfile(c, p)
        c.startService(Intent(c, OpenVPNService::class.java))
    }
}

object VpnStatus {
    interface StateListener {
        fun updateState(state: String?, msg: String?, resId: Int, level: ConnectionStatus?, intent: Intent?)
        fun setConnectedVPN(uuid: String?)
    }

    fun interface ByteCountListener {
        fun updateByteCount(inBytes: Long, outBytes: Long, diffIn: Long, diffOut: Long)
    }

    private val stateListeners = CopyOnWriteArrayList<StateListener>()
    private val byteListeners = CopyOnWriteArrayList<ByteCountListener>()
    @Volatile private var level = ConnectionStatus.LEVEL_NOTCONNECTED
    private var lastIn = 0L
    private var lastOut = 0L

    /**
     * Adds without checking for a duplicate or replaying the last state, unlike ics-openvpn, which
     * skips a listener already present and tells a new one the current state at once.
     */
    fun addStateListener(l: StateListener) { stateListeners.add(l) }
    fun addByteCountListener(l: ByteCountListener) { byteListeners.add(l) }

    fun updateStateString(state: String, msg: String, resId: Int, level: ConnectionStatus) {
        this.level = level
        for (l in stateListeners) l.updateState(state, msg, resId, level, null)
    }

    @Synchronized fun updateByteCount(inBytes: Long, outBytes: Long) {
        val dIn = inBytes - lastIn; val dOut = outBytes - lastOut
        lastIn = inBytes; lastOut = outBytes
        for (l in byteListeners) l.updateByteCount(inBytes, outBytes, dIn, dOut)
    }

    fun isVPNActive() = level == ConnectionStatus.LEVEL_CONNECTING || level == ConnectionStatus.LEVEL_CONNECTED
}

interface IOpenVPNServiceInternal {
    fun stopVPN(replace: Boolean): Boolean

    abstract class Stub : Binder(), IOpenVPNServiceInternal {
        companion object {
            fun asInterface(b: IBinder) = b as IOpenVPNServiceInternal
        }
    }
}

/**
 * Extends plain Service, where ics-openvpn's OpenVPNService is a VpnService that runs OpenVPN and
 * sets up a tunnel interface.
 */
class OpenVPNService : Service() {
    @Volatile private var tunnel: Socket? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The action VpnEngine binds with starts no tunnel.
        if (intent?.action == "de.blinkt.openvpn.START_SERVICE") return START_NOT_STICKY
        val p = ProfileManager.temporaryProfile ?: return START_NOT_STICKY
        VpnStatus.updateStateString("CONNECTING", "", 0, ConnectionStatus.LEVEL_CONNECTING)
        try { tunnel?.close() } catch (_: Exception) {} // the new profile replaces a running tunnel
        Thread { connect(p) }.start()
        return START_STICKY
    }

    private fun connect(p: VpnProfile) {
        if (p.authUserPass && p.mUsername.isNullOrEmpty()) {
            VpnStatus.updateStateString("USER_INPUT", "The server needs a username and password.", 0,
                ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT)
            return
        }
        val port = p.remotePort ?: p.port
        try {
            // Always a TCP connection, even when proto is udp; no packets pass through it, and the
            // routes and apps below only go into the status message.
            tunnel = Socket().apply { connect(InetSocketAddress(p.remoteHost, port), 10_000) }
        } catch (e: Exception) {
            VpnStatus.updateStateString("NOPROCESS", "${e.message}", 0, ConnectionStatus.LEVEL_NOTCONNECTED)
            return
        }
        val routes = (if (p.redirectGateway && !p.routeNoPull) listOf("default") else emptyList()) + p.routes
        val apps = when {
            p.mAllowedAppsVpn.isEmpty() -> "all"
            p.mAllowedAppsVpnAreDisallowed -> "all but " + p.mAllowedAppsVpn.sorted().joinToString(", ")
            else -> p.mAllowedAppsVpn.sorted().joinToString(", ")
        }
        VpnStatus.updateStateString("CONNECTED", "Connected to ${p.remoteHost}:$port (${p.proto}); " +
            "routes: ${routes.joinToString("; ").ifEmpty { if (p.routeNoPull) "none" else "the server's" }}; apps: $apps", 0,
            ConnectionStatus.LEVEL_CONNECTED)
    }

    override fun onBind(intent: Intent?): IBinder = object : IOpenVPNServiceInternal.Stub() {
        override fun stopVPN(replace: Boolean): Boolean {
            try { tunnel?.close() } catch (_: Exception) {}
            tunnel = null
            VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED)
            stopSelf()
            return true
        }
    }
}
