/*
 * Compiles one library file with the watchdog plugin and checks the data-class check: it reports a
 * public data class as an error, and it leaves alone an internal one and one that carries an
 * exemption annotation.
 */
package kotlinx.library.watchdog

import kotlinx.library.watchdog.WatchdogCompiler.assertFound
import kotlinx.library.watchdog.WatchdogCompiler.compile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** One compile per check: what it reports, and what it leaves alone. */
class ChecksTest {
    @Test
    fun `a public data class is reported, an internal or exempted one is not`() {
        val result = compile(
            mapOf(
                "Data.kt" to """
                    @file:JvmName("Data")
                    package lib
                    import kotlinx.library.watchdog.*

                    public data class Point(val x: Int, val y: Int)
                    internal data class Hidden(val x: Int)
                    @IntentionallyDataClass(ExemptionReason.API_DESIGN)
                    public data class Size(val width: Int)
                """.trimIndent(),
            ),
        )
        result.assertFound("DATA_CLASS_PUBLIC_API@Data.kt:5")
        val reported = result.named("DATA_CLASS_PUBLIC_API").single()
        assertEquals("error", reported.severity)
        assertTrue(reported.message.startsWith("The `data class` `Point` exposes its constructor property list"), reported.message)
    }
}
