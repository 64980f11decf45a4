package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.diagnostics.DiagnosticContext
import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.diagnostics.KtDiagnostic
import org.jetbrains.kotlin.fir.resolve.providers.firProvider
import org.jetbrains.kotlin.fir.symbols.FirBasedSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirCallableSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirClassLikeSymbol

internal fun recordingDiagnosticReporter(
    delegate: DiagnosticReporter,
    recorder: WatchdogDiagnosticsRecorder,
    print: Boolean = true
): DiagnosticReporter {
    return delegatingDiagnosticReporter(delegate) { diagnostic: KtDiagnostic?, context: DiagnosticContext ->
        if (diagnostic != null && !context.isDiagnosticSuppressed(diagnostic)) {
            recorder.record(diagnostic, context)
        }

        if (print) {
            delegate.report(diagnostic, context)
        }
    }
}

internal fun FirBasedSymbol<*>.sourceFilePath(): String? =
    moduleData.session.firProvider
        .let { firProvider ->
            when (this) {
                is FirClassLikeSymbol<*> -> firProvider.getFirClassifierContainerFileIfAny(this)
                is FirCallableSymbol<*> -> firProvider.getFirCallableContainerFile(this)
                else -> null
            }?.sourceFile?.path
        }
