package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.FirDeclarationChecker
import org.jetbrains.kotlin.fir.declarations.FirDeclaration

/**
 * Wraps an [FirDeclarationChecker] so that the diagnostics it reports go through a reporter that
 * also hands them to the [WatchdogDiagnosticsRecorder].
 */
class RecordingDeclarationChecker<D : FirDeclaration> internal constructor(
    private val delegate: FirDeclarationChecker<D>,
    private val recorder: WatchdogDiagnosticsRecorder,
) : FirDeclarationChecker<D>(delegate.mppKind) {

    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun check(declaration: D) {
        // The delegate sees the recording reporter in place of the outer one, so each diagnostic
        // it reports goes through it; the checker context passes through unchanged.
        context(recordingDiagnosticReporter(reporter, recorder)) { delegate.check(declaration) }
    }
}
