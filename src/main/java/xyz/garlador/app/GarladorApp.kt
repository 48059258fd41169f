package xyz.garlador.app

import de.blinkt.openvpn.core.ICSOpenVPNApplication

/** Application class based on ics-openvpn's ICSOpenVPNApplication. */
class GarladorApp : ICSOpenVPNApplication()
