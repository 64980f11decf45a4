/*
 * Implements the DiagnosticReporter interface: each report call goes to onReport, and hasErrors
 * mirrors the delegate.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.diagnostics.DiagnosticContext
import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.diagnostics.KtDiagnostic

internal fun delegatingDiagnosticReporter(
    delegate: DiagnosticReporter,
    onReport: (KtDiagnostic?, DiagnosticContext) -> Unit,
): DiagnosticReporter = object : DiagnosticReporter {
    override fun report(diagnostic: KtDiagnostic?, context: DiagnosticContext) {
        onReport(diagnostic, context)
    }

    // A diagnostic that onReport drops never makes this true.
    override val hasErrors: Boolean
        get() = delegate.hasErrors
}
