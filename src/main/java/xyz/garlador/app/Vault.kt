/*
 * Keeps one username and password per profile id under "user:<id>" and "pass:<id>". The username
 * key alone decides whether anything is kept, so get yields a blank password when only that key
 * exists.
 */
package xyz.garlador.app

import android.content.Context

/** Credentials kept on the phone, in the app's private SharedPreferences, by profile id. */
class Vault(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("vault", Context.MODE_PRIVATE)

    fun put(id: String, username: String, password: String) =
        prefs.edit().putString("user:$id", username).putString("pass:$id", password).apply()

    /** The username and password kept for [id], or null when none is kept. */
    fun get(id: String): Pair<String, String>? =
        prefs.getString("user:$id", null)?.let { it to (prefs.getString("pass:$id", null) ?: "") }

    fun remove(id: String) = prefs.edit().remove("user:$id").remove("pass:$id").apply()
}
