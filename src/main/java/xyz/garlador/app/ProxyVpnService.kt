package xyz.garlador.app

import android.content.Intent
import android.content.pm.PackageManager
import android.net.ProxyInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress

/**
 * Applies the local proxy to the phone: a VPN interface whose HTTP proxy is
 * 127.0.0.1:<port>. Started by Host with the extras "port" and "apps".
 */
class ProxyVpnService : VpnService() {
    private var fd: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Closing first means a repeated start replaces the interface, and a stop also drops it.
        close()
        if (intent == null || intent.action == "xyz.garlador.app.STOP_PROXY_VPN") {
            stopSelf(); return START_NOT_STICKY
        }
        val b = Builder()
            .addAddress(InetAddress.getByName("10.111.222.1"), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", intent.getIntExtra("port", 0)))
        // Unknown packages are skipped, so one missing app does not stop the others from being
        // allowed.
        val apps = intent.getStringArrayListExtra("apps")
        // Without a list this app stays outside, so the local proxy's own connections never loop.
        if (apps.isNullOrEmpty()) b.addDisallowedApplication(packageName)
        else for (a in apps) try { b.addAllowedApplication(a) } catch (_: PackageManager.NameNotFoundException) {}
        // null when the phone has not consented.
        fd = b.establish()
        return START_STICKY
    }

    private fun close() {
        try { fd?.close() } catch (_: Exception) {}
        fd = null
    }

    override fun onDestroy() { close(); super.onDestroy() }
}
