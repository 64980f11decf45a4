/*
 * Decides whether a class exposed by a public signature counts as internal API, and reports the
 * diagnostic together with a rendered reason. The generic base class receives the exemption
 * annotation and supplies the declaration traversal. This class supplies the test
 * (violatingClassifier) and the reporting (report), and InternalType carries the finding from the
 * one to the other.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.KtSourceElement
import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.diagnostics.reportOn
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.resolve.toClassSymbol
import org.jetbrains.kotlin.fir.types.ConeKotlinType
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.Name

/**
 * Reports [WatchdogDiagnostics.PUBLIC_TYPE_WITH_INTERNAL_API] where a public signature exposes a class that is
 * marked as internal API or excluded from the API checks by name.
 */
internal class PublicTypeWithInternalApiChecker(
    private val severities: WatchdogDiagnosticSeverities,
) : PublicSignatureTypeChecker<PublicTypeWithInternalApiChecker.InternalType>(
    exemptionAnnotation = WatchdogClassIds.intentionallyExposedInternalApiForBackwardsCompatibility,
) {
    /** An exposed class and the rendered reason it counts as internal API. */
    data class InternalType(val classId: ClassId, val reason: String)

    context(context: CheckerContext)
    /**
     * A type that does not resolve to a class symbol, such as a type parameter, is never a
     * violation.
     */
    override fun ConeKotlinType.violatingClassifier(): InternalType? {
        val classifier = toClassSymbol() ?: return null
        val diagnostic = WatchdogDiagnostics.PUBLIC_TYPE_WITH_INTERNAL_API.name
        /**
         * An internal API annotation on the class comes first. The exclusion patterns are
         * consulted only when no such annotation is found; name exclusion is skipped when the
         * session lacks ConfiguredApiFilters. With neither, the type is not a violation.
         */
        val reason = classifier.internalApiAnnotation()?.let {
            WatchdogDiagnosticMessages.parameterValueFor(diagnostic, "markedInternal", it.asSingleFqName().asString())
        } ?: context.session.configuredApiFilters?.excludingPattern(classifier)?.let {
            WatchdogDiagnosticMessages.parameterValueFor(diagnostic, "excludedByName", it)
        } ?: return null
        return InternalType(classifier.classId, reason)
    }

    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun report(
        source: KtSourceElement?,
        kind: String,
        name: Name,
        violation: InternalType,
    ) {
        // When severities yields no factory for this diagnostic, the violation is dropped without
        // a report.
        val factory = severities[WatchdogDiagnostics.PUBLIC_TYPE_WITH_INTERNAL_API] ?: return
        // The arguments are the kind text rendered for this factory, the declaration name, the
        // exposed class's fully qualified name and the reason. Their order must match the
        // diagnostic's parameters.
        reporter.reportOn(
            source,
            factory,
            WatchdogDiagnosticMessages.parameterValueFor(factory.name, kind),
            name,
            violation.classId.asSingleFqName().asString(),
            violation.reason,
        )
    }
}
