/*
 * A diagnostic's severity comes from the overrides map keyed by its name, falling back to the
 * default in WatchdogDiagnosticMessages. get turns that severity into the matching factory, or
 * null for NONE, and isEnabled uses the same lookup to report whether it is anything but NONE.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.diagnostics.AbstractKtDiagnosticFactory

/**
 * Resolves diagnostic severities, preferring per-name overrides over the registered defaults.
 */
internal class WatchdogDiagnosticSeverities(
    private val overrides: Map<String, WatchdogSeverity>,
) {
    operator fun <F : AbstractKtDiagnosticFactory> get(
        diagnostic: ConfigurableWatchdogDiagnostic<out F>,
    ): F? {
        val defaultSeverity = WatchdogDiagnosticMessages.defaultSeverityFor(diagnostic.name)
        val resolvedSeverity = overrides[diagnostic.name] ?: defaultSeverity
        return diagnostic.withSeverity(resolvedSeverity)
    }

    fun isEnabled(diagnostic: ConfigurableWatchdogDiagnostic<*>): Boolean {
        val severity = overrides[diagnostic.name]
            ?: WatchdogDiagnosticMessages.defaultSeverityFor(diagnostic.name)
        return severity != WatchdogSeverity.NONE
    }

    companion object {
        /**
         * With no overrides, every diagnostic resolves to its default severity.
         */
        val DEFAULT: WatchdogDiagnosticSeverities = WatchdogDiagnosticSeverities(emptyMap())
    }
}
