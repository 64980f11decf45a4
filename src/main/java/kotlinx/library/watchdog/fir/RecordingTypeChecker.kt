package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.analysis.checkers.type.FirTypeChecker
import org.jetbrains.kotlin.fir.types.FirTypeRef

/**
 * Wraps an {@link FirTypeChecker} so that the diagnostics it reports go through a reporter that also
 * hands them to the [WatchdogDiagnosticsRecorder].
 */
class RecordingTypeChecker<T : FirTypeRef> internal constructor(
    private val delegate: FirTypeChecker<T>,
    private val recorder: WatchdogDiagnosticsRecorder,
) : FirTypeChecker<T>(delegate.mppKind) {

    override fun check(context: CheckerContext, reporter: DiagnosticReporter, typeRef: T) {
        delegate.check(context, recordingDiagnosticReporter(reporter, recorder), typeRef)
    }
}
