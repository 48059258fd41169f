/*
 * Provides three Robolectric shadows. Name lookup on a Network goes straight to the JVM resolver.
 * The VPN builder's app check asks the test PackageManager, so an unknown package throws
 * NameNotFoundException. A file chooser result becomes a one-element Uri array.
 */
package xyz.garlador.app

import android.app.Activity
import android.content.Intent
import android.net.Network
import android.net.Uri
import android.net.VpnService
import android.webkit.WebChromeClient
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

/** The phone's name lookup on a Network, which Robolectric leaves to Android's resolver. */
@Implements(Network::class)
class ShadowLookupNetwork : ShadowNetwork() {
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}

/** VpnService.Builder's check that an app is installed, asked of Robolectric's PackageManager. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /**
     * getApplicationInfo throws for an unknown package, which is the error ProxyVpnService
     * catches.
     */
    @Implementation
    protected fun verifyApp(pkg: String) { RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(pkg, 0) }
}

/** The WebView provider's reading of the file chooser's result. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        /**
         * Returns null when the chooser was cancelled or returned no URI.
         */
        @JvmStatic @Implementation
        fun parseResult(code: Int, data: Intent?): Array<Uri>? = data?.data?.takeIf { code == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
