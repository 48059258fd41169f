/*
 * Drives one Phone through a script of page messages and prints every reply, so the app can be run
 * from the command line.
 */
package xyz.garlador.app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the app and sends it page messages, one JSON a line of the file named by
 * -Dgarlador.actions (else {"action":"ready"} alone), printing each message the page receives.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        val phone = Phone()
        val lines = System.getProperty("garlador.actions")?.let { f -> File(f).readLines().filter { it.isNotBlank() } }
            ?: listOf("""{"action":"ready"}""")
        // printed walks phone.got, so each reply is printed once, even if it lands while a later
        // line is waiting.
        var printed = 0
        for (line in lines) {
            phone.post(line)
            // Each line's answers: until the page has heard nothing for 1.5 s, at most 10 s.
            val end = System.currentTimeMillis() + 10_000
            var quietSince = System.currentTimeMillis()
            // Example: replies at 0.3 s and 1.0 s end the wait near 2.5 s, while a steady stream
            // is cut off at 10 s.
            while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1_500) {
                phone.idle(50)
                while (printed < phone.got.size) { println(phone.got[printed++]); quietSince = System.currentTimeMillis() }
            }
        }
        phone.close()
    }
}
