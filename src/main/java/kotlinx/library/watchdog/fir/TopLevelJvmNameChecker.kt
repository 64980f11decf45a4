/*
 * Reports a source file whose Java-visible top-level functions or properties would land in the
 * default facade class because the file has no JvmName annotation. It runs once per FirFile: it
 * returns early when the file is annotated or exempted, collects the qualifying callables, then
 * reports against the first one. The diagnostic carries the facade's short name and a kind
 * argument.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.diagnostics.reportOn
import org.jetbrains.kotlin.fir.analysis.checkers.MppCheckerKind
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.FirDeclarationChecker
import org.jetbrains.kotlin.fir.declarations.FirDeclaration
import org.jetbrains.kotlin.fir.declarations.FirFile
import org.jetbrains.kotlin.fir.declarations.FirNamedFunction
import org.jetbrains.kotlin.fir.declarations.FirProperty
import org.jetbrains.kotlin.fir.declarations.hasAnnotation
import org.jetbrains.kotlin.load.kotlin.PackagePartClassUtils
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.JvmStandardClassIds

internal class TopLevelJvmNameChecker(private val severities: WatchdogDiagnosticSeverities) :
    FirDeclarationChecker<FirFile>(MppCheckerKind.Common), ExemptingChecker {
    override val exemptions: Set<ClassId> = setOf(WatchdogClassIds.intentionallyDefaultFacadeName)
    override val pairSide: PairSide = PairSide.ACTUAL

    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun check(declaration: FirFile) {
        // Either annotation ends the check, so such a file never yields this diagnostic.
        if (declaration.hasAnnotation(JvmStandardClassIds.Annotations.JvmName, context.session) || declaration.hasExemption(WatchdogClassIds.intentionallyDefaultFacadeName)) return
        val facadeMembers = declaration.declarations.filter { it.isJavaVisibleTopLevelCallable() }
        // A file with no qualifying callables stays silent, and at most one diagnostic is reported
        // per file.
        val firstFacadeMember = facadeMembers.firstOrNull() ?: return
        // A null factory means no severity is configured for this diagnostic, so nothing is
        // reported.
        val factory = severities.get(WatchdogDiagnostics.TOP_LEVEL_API_WITHOUT_JVM_NAME) ?: return
        // Names which kinds of callables end up in the default facade class
        val facadeKind = when {
            // A file with one function and one property gets functionsAndProperties, and the else
            // branch means every member is a property.
            facadeMembers.any { it is FirNamedFunction } && facadeMembers.any { it is FirProperty } -> "functionsAndProperties"
            facadeMembers.any { it is FirNamedFunction } -> "functions"
            else -> "properties"
        }
        // For example, Utils.kt yields the facade short name UtilsKt.
        reporter.reportOn(
            firstFacadeMember.source,
            factory,
            PackagePartClassUtils.getFilePartShortName(declaration.name),
            WatchdogDiagnosticMessages.parameterValueFor(factory.name, facadeKind),
        )
    }

    context(context: CheckerContext)
    /**
     * Named functions and properties must pass the same three checks, and every other declaration
     * kind returns false.
     */
    private fun FirDeclaration.isJavaVisibleTopLevelCallable(): Boolean = when (this) {
        is FirNamedFunction -> !isExpectedDeclaration() && isWatchedPublicApi() &&
            !isHiddenFromJavaWithJvmSynthetic()

        is FirProperty -> !isExpectedDeclaration() && isWatchedPublicApi() &&
            !isHiddenFromJavaWithJvmSynthetic()

        else -> false
    }
}
