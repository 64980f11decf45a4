package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.analysis.checkers.type.FirTypeChecker
import org.jetbrains.kotlin.fir.types.FirTypeRef

/**
 * Wraps an [FirTypeChecker] so that the diagnostics it reports go through a reporter that also
 * hands them to the [WatchdogDiagnosticsRecorder].
 */
class RecordingTypeChecker<T : FirTypeRef> internal constructor(
    private val delegate: FirTypeChecker<T>,
    private val recorder: WatchdogDiagnosticsRecorder,
) : FirTypeChecker<T>(delegate.mppKind) {

    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun check(typeRef: T) {
        // The delegate gets the recording reporter in place of the outer one, so its diagnostics
        // reach the recorder; the checker context is passed unchanged.
        context(recordingDiagnosticReporter(reporter, recorder)) { delegate.check(typeRef) }
    }
}
