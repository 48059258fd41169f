/*
 * Carries one upstream proxy's settings and refuses construction when the host is empty or the
 * port lies outside 1..65535.
 */
package xyz.garlador.app

/** The upstream proxy that the local proxy and the tester go through. */
class Upstream(val kind: PKind, val host: String, val port: Int, val user: String, val pass: String) {
    init {
        // Host.proxyTest turns these into a reachable=false result with the message.
        require(host.isNotEmpty()) { "Enter the proxy's host." }
        require(port in 1..65535) { "Enter a port from 1 to 65535." }
    }

    /**
     * An empty password still counts as authentication.
     */
    val hasAuth get() = user.isNotEmpty()
    val label get() = "$host:$port"
}
