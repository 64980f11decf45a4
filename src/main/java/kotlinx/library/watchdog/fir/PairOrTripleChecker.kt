/*
 * Flags exposed types whose class is `kotlin.Pair` or `kotlin.Triple`. The class plugs two
 * overrides into ExposedTypeChecker, which it builds with the `intentionallyPairOrTriple` ids.
 * `violatingClassifier` gives the matched short class name or null. `report` turns that name into
 * a components hint and emits the diagnostic.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.KtSourceElement
import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.diagnostics.reportOn
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.types.ConeClassLikeType
import org.jetbrains.kotlin.fir.types.ConeKotlinType
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name

/**
 * Reports [WatchdogDiagnostics.PAIR_OR_TRIPLE_PUBLIC_API]
 * where an exposed type is `kotlin.Pair` or `kotlin.Triple`.
 */
internal class PairOrTripleChecker(
    private val severities: WatchdogDiagnosticSeverities,
) : ExposedTypeChecker(WatchdogClassIds.intentionallyPairOrTriple) {
    context(context: CheckerContext)
    override fun ConeKotlinType.violatingClassifier(): Name? {
        // Types that are not class-like yield null at once. A `kotlin.Pair` type returns the name
        // `Pair`, which `report` later compares against.
        val classId = (this as? ConeClassLikeType)?.lookupTag?.classId
            ?: return null
        return when (classId) {
            pairType -> classId.shortClassName
            tripleType -> classId.shortClassName
            else -> null
        }
    }

    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun report(
        source: KtSourceElement?,
        kind: String,
        name: Name,
        violation: Name,
    ) {
        // If the severities hold no factory for this diagnostic, nothing is reported.
        val factory = severities.get(WatchdogDiagnostics.PAIR_OR_TRIPLE_PUBLIC_API) ?: return
        // A `Pair` violation selects the `pairComponents` value, and any other name selects
        // `tripleComponents`.
        val components = WatchdogDiagnosticMessages.parameterValueFor(
            WatchdogDiagnostics.PAIR_OR_TRIPLE_PUBLIC_API.name,
            if (violation == pairType.shortClassName) "pairComponents" else "tripleComponents",
        )
        reporter.reportOn(
            source,
            factory,
            WatchdogDiagnosticMessages.parameterValueFor(factory.name, kind),
            name,
            violation,
            components,
        )
    }

    companion object {
        private val pairType: ClassId =
            ClassId(FqName("kotlin"), Name.identifier("Pair"))
        private val tripleType: ClassId =
            ClassId(FqName("kotlin"), Name.identifier("Triple"))
    }
}
