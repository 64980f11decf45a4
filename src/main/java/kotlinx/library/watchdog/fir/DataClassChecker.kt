/*
 * Reports each data class in the watched public API, unless the class carries the
 * intentionallyDataClass annotation on its actual or its expect declaration. The diagnostic's
 * severity comes from the injected severities map.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.descriptors.ClassKind
import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.diagnostics.reportOn
import org.jetbrains.kotlin.fir.analysis.checkers.MppCheckerKind
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.FirDeclarationChecker
import org.jetbrains.kotlin.fir.declarations.FirClass
import org.jetbrains.kotlin.fir.declarations.FirRegularClass
import org.jetbrains.kotlin.name.ClassId

internal class DataClassChecker(
    private val severities: WatchdogDiagnosticSeverities,
) : FirDeclarationChecker<FirClass>(MppCheckerKind.Common), ExemptingChecker {
    override val pairSide = PairSide.ACTUAL
    override val exemptions: Set<ClassId> = setOf(WatchdogClassIds.intentionallyDataClass)

    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun check(declaration: FirClass) {
        // A null factory means the DATA_CLASS_PUBLIC_API diagnostic is turned off, so the check
        // returns before looking at the class.
        val factory = severities[WatchdogDiagnostics.DATA_CLASS_PUBLIC_API] ?: return

        // Only regular, non-expect classes that are watched public API are checked.
        if (declaration !is FirRegularClass ||
            declaration.isExpectedDeclaration() ||
            !declaration.isWatchedPublicApi()
        ) return

        // The classKind test excludes data objects: they are data but not ClassKind.CLASS.
        if (!declaration.status.isData || declaration.classKind != ClassKind.CLASS) return
        if (declaration.hasAnnotationOnActualOrExpect(WatchdogClassIds.intentionallyDataClass)) return

        // The class name is the diagnostic's only argument.
        reporter.reportOn(declaration.source, factory, declaration.name)
    }
}
