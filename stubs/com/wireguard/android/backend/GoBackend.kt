// Stand-in for wireguard-android's GoBackend, whose Go tunnel is a native library built for
// Android that cannot load on this JVM (the build leaves the real GoBackend classes out). It keeps
// the state and the config that it is given; no traffic flows through it.
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config

/**
 * Only records the tunnel, state and config; the real GoBackend starts a VpnService and the Go
 * tunnel here.
 */
class GoBackend(context: Context) : Backend {
    private var tunnel: Tunnel? = null
    private var state = Tunnel.State.DOWN
    private var config: Config? = null

    override fun getRunningTunnelNames(): Set<String> =
        if (state == Tunnel.State.UP) setOfNotNull(tunnel?.name) else emptySet()

    override fun getState(t: Tunnel) = if (t == tunnel) state else Tunnel.State.DOWN

    override fun getStatistics(t: Tunnel) = Statistics()

    override fun getVersion() = "stand-in"

    override fun isAlwaysOn() = false

    override fun isLockdownEnabled() = false

    override fun setState(t: Tunnel, s: Tunnel.State, c: Config?): Tunnel.State {
        val new = if (s == Tunnel.State.TOGGLE) (if (getState(t) == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP) else s
        tunnel = t; state = new; config = if (new == Tunnel.State.UP) c else null
        t.onStateChange(new)
        return new
    }
}
