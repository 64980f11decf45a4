/*
 * Reports public-API types that are a nullable Boolean, unless the intentionally-nullable-Boolean
 * annotation exempts the declaration. declaredBound maps a flexible type to its lower bound, and
 * violatingClassifier yields the name Boolean only for a nullable Boolean. report emits the
 * diagnostic only when a severity factory exists for it.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.KtSourceElement
import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.diagnostics.reportOn
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.types.ConeKotlinType
import org.jetbrains.kotlin.fir.types.classId
import org.jetbrains.kotlin.fir.types.isMarkedNullable
import org.jetbrains.kotlin.fir.types.lowerBoundIfFlexible
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.name.StandardClassIds

/**
 * Reports a nullable `Boolean` on a public signature unless the declaration is exempted.
 */
internal class NullableBooleanChecker(
    private val severities: WatchdogDiagnosticSeverities,
) : ExposedTypeChecker(WatchdogClassIds.intentionallyNullableBoolean) {

    /**
     * For a Java platform type Boolean! the lower bound is the non-null Boolean, so such a type is
     * not counted as nullable here.
     */
    override fun ConeKotlinType.declaredBound(): ConeKotlinType = lowerBoundIfFlexible()

    context(context: CheckerContext)
    /**
     * For example, Boolean? yields the name Boolean, while Boolean or Int? yields null.
     */
    override fun ConeKotlinType.violatingClassifier(): Name? =
        StandardClassIds.Boolean.shortClassName.takeIf { classId == StandardClassIds.Boolean && isMarkedNullable }

    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun report(
        source: KtSourceElement?,
        kind: String,
        name: Name,
        violation: Name,
    ) {
        // If the severities hold no factory for this diagnostic, the method returns and nothing is
        // reported.
        val factory = severities[WatchdogDiagnostics.NULLABLE_BOOLEAN_PUBLIC_API] ?: return
        reporter.reportOn(
            source,
            factory,
            WatchdogDiagnosticMessages.parameterValueFor(factory.name, kind), name,
        )
    }
}
