// Stand-in for ics-openvpn's VpnProfile (no registry serves ics-openvpn): the profile that
// ConfigParser makes from a config and VpnEngine fills in.
package de.blinkt.openvpn

class VpnProfile {
    var mName = ""
    var mUsername: String? = null
    var mPassword: String? = null
    var mAllowedAppsVpn = HashSet<String>()
    var mAllowedAppsVpnAreDisallowed = true

    // What the parser reads.
    var remoteHost = ""
    /**
     * ics-openvpn keeps servers in mConnections rather than in fields like these.
     */
    var remotePort: Int? = null
    var port = 1194
    var proto = "udp"
    var authUserPass = false
    val routes = mutableListOf<String>()
    var routeNoPull = false
    var redirectGateway = false
}
