package xyz.garlador.app

import android.net.Network
import android.net.VpnService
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
    @Implementation
    protected fun verifyApp(pkg: String) { RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(pkg, 0) }
}
