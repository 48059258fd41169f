package xyz.garlador.app

/** Proxy protocol kinds and safe parsing. */

enum class PKind {
  HTTP, HTTPS, SOCKS5;

  companion object {
    /**
     * Case-insensitive; null and unknown names fall back to HTTP.
     */
    fun parse(s: String?): PKind = when ((s ?: "").lowercase()) {
      "https" -> HTTPS
      "socks5", "socks5h", "socks" -> SOCKS5
      // Anything else defaults to HTTP.
      else -> HTTP
    }
  }
}
