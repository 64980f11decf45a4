/*
 * Runs on every declaration and, for an `actual` regular class or callable, looks up its single
 * matched `expect` and hands both file paths and source elements to the shared recorder. Any
 * missing piece, from a source or path to the match itself, ends the check with nothing recorded.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.KtFakeSourceElementKind
import org.jetbrains.kotlin.KtRealSourceElementKind
import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.fir.analysis.checkers.MppCheckerKind
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.FirDeclarationChecker
import org.jetbrains.kotlin.fir.declarations.FirCallableDeclaration
import org.jetbrains.kotlin.fir.declarations.FirDeclaration
import org.jetbrains.kotlin.fir.declarations.FirMemberDeclaration
import org.jetbrains.kotlin.fir.declarations.FirRegularClass
import org.jetbrains.kotlin.fir.declarations.getSingleMatchedExpectForActualOrNull

/**
 * Records the file paths and source elements of each `actual` class or callable and of its
 * single matched `expect` declaration.
 */
internal class ExpectActualPairRecorder(
    private val recorder: WatchdogDiagnosticsRecorder,
) : FirDeclarationChecker<FirDeclaration>(MppCheckerKind.Common) {

    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun check(declaration: FirDeclaration) {
        // Both accepted kinds are member declarations, so the cast below holds for every
        // declaration that gets past this test.
        if (declaration !is FirRegularClass && declaration !is FirCallableDeclaration) return
        val actual = declaration as FirMemberDeclaration
        if (!actual.status.isActual) return
        val actualSource = actual.source ?: return
        // Besides real source, a property generated from a primary constructor parameter is kept,
        // so `actual val` parameters are recorded; other generated declarations are skipped.
        if (actualSource.kind != KtRealSourceElementKind &&
            actualSource.kind != KtFakeSourceElementKind.PropertyFromParameter
        ) return
        val actualPath = context.containingFilePath ?: return
        // Null when no expect matches or more than one does, and then nothing is recorded.
        val expect = actual.symbol.getSingleMatchedExpectForActualOrNull() ?: return
        val expectSource = expect.source ?: return
        // The expect side must be real source, with no generated kind allowed.
        if (expectSource.kind != KtRealSourceElementKind) return
        val expectPath = expect.sourceFilePath() ?: return
        recorder.recordExpectActualPair(actualPath, actualSource, expectPath, expectSource)
    }
}
