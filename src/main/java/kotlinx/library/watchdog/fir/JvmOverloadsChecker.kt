/*
 * Flags public functions and constructors that declare default parameter values but carry none of
 * JvmOverloads, JvmSynthetic or the watchdog exemption annotation. The check is a chain of early
 * returns: the kind of declaration first, then its containing class, then defaults, visibility and
 * annotations. Only a declaration that passes every step reaches the reporter. The diagnostic
 * factory comes from the injected severities, so a null factory disables the check.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.descriptors.ClassKind
import org.jetbrains.kotlin.descriptors.Modality
import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.diagnostics.reportOn
import org.jetbrains.kotlin.fir.analysis.checkers.MppCheckerKind
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.FirDeclarationChecker
import org.jetbrains.kotlin.fir.declarations.FirConstructor
import org.jetbrains.kotlin.fir.declarations.FirFunction
import org.jetbrains.kotlin.fir.declarations.FirNamedFunction
import org.jetbrains.kotlin.fir.declarations.itOrExpectHasDefaultParameterValue
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.JvmStandardClassIds

internal class JvmOverloadsChecker(private val severities: WatchdogDiagnosticSeverities) :
    FirDeclarationChecker<FirFunction>(MppCheckerKind.Common),
    ExemptingChecker {
    override val pairSide: PairSide = PairSide.ACTUAL
    override val exemptions: Set<ClassId> = setOf(WatchdogClassIds.intentionallyWithoutJvmOverloads)

    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun check(declaration: FirFunction) {
        // Expect declarations are skipped here, while the annotation checks below also look at the
        // expect side, so each expect/actual pair is judged through its actual.
        if (declaration.isExpectedDeclaration()) return
        when (declaration) {
            is FirConstructor -> {
                val owner = context.containingClassSymbol
                // Java can call neither an annotation class's nor a sealed class's constructors.
                if (owner?.classKind == ClassKind.ANNOTATION_CLASS || owner?.resolvedStatus?.modality == Modality.SEALED) return
            }
            is FirNamedFunction -> {
                // Override, abstract and suspend functions are never reported.
                if (declaration.status.isOverride) return
                if (declaration.status.modality == Modality.ABSTRACT) return
                if (declaration.status.isSuspend) return
            }
            else -> return
        }
        // For top-level functions the owner is null, so they pass both class checks.
        val owner = context.containingClassSymbol
        if (owner?.classKind == ClassKind.INTERFACE) return
        if (owner != null && owner.isValueClass()) return
        // A default declared only on the expect counterpart still counts, so an actual is caught
        // even when its own parameters show no defaults.
        val hasDefault = declaration.valueParameters.indices.any { declaration.itOrExpectHasDefaultParameterValue(it) }
        if (!hasDefault) return
        if (!declaration.isWatchedPublicSourceApi()) return
        if (
            declaration.hasAnnotationOnActualOrExpect(JvmStandardClassIds.JVM_OVERLOADS_CLASS_ID) ||
            declaration.hasAnnotationOnActualOrExpect(JvmStandardClassIds.JVM_SYNTHETIC_ANNOTATION_CLASS_ID) ||
            declaration.hasAnnotationOnActualOrExpect(WatchdogClassIds.intentionallyWithoutJvmOverloads)
        ) return
        // A declaration without a reportable name is dropped silently.
        val name = declaration.reportedName() ?: return
        val factory = severities.get(WatchdogDiagnostics.DEFAULT_PARAMETERS_WITHOUT_JVM_OVERLOADS) ?: return
        // The message argument names the factory and says whether the declaration is a constructor
        // or a function.
        reporter.reportOn(
            declaration.source,
            factory,
            WatchdogDiagnosticMessages.parameterValueFor(
                factory.name,
                if (declaration is FirConstructor) "constructor" else "function",
            ),
            name,
        )
    }
}
