package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.KtRealSourceElementKind
import org.jetbrains.kotlin.descriptors.ClassKind
import org.jetbrains.kotlin.descriptors.annotations.KotlinTarget
import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.diagnostics.reportOn
import org.jetbrains.kotlin.fir.analysis.checkers.MppCheckerKind
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.FirDeclarationChecker
import org.jetbrains.kotlin.fir.analysis.checkers.getTargetAnnotation
import org.jetbrains.kotlin.fir.declarations.FirClass
import org.jetbrains.kotlin.fir.declarations.FirRegularClass
import org.jetbrains.kotlin.fir.declarations.extractEnumValueArgumentInfo
import org.jetbrains.kotlin.fir.declarations.findArgumentByName
import org.jetbrains.kotlin.fir.declarations.hasAnnotation
import org.jetbrains.kotlin.fir.expressions.unwrapAndFlattenArgument
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.StandardClassIds

/**
 * Reports annotation classes annotated with `@DslMarker` whose `@Target(...)` set lets the annotation be applied to
 * declarations that DslMarker cannot actually reach (only CLASS / ANNOTATION_CLASS / TYPE / TYPEALIAS are effective).
 *
 * Two severities, configured independently:
 *
 *  - [WatchdogDiagnostics.DSL_MARKER_NOOP_TARGET]: the formal `@Target(...)` set declares a no-op shape — e.g.
 *    `PROPERTY` / `FIELD` / `FUNCTION` / `CONSTRUCTOR` — that DslMarker can never reach. Reported per offending arg.
 *  - [WatchdogDiagnostics.DSL_MARKER_WITHOUT_EXPLICIT_TARGETS]: no `@Target` annotation at all (or empty allowed
 *    targets). Defaulting still lets the annotation be applied to no-op shapes. Reported once per annotation class.
 *
 * Excludes [WatchdogClassIds.intentionallyWrongDslMarkerTargetsForBackwardsCompatibility].
 */
internal class DslMarkerTargetsChecker(
    private val severities: WatchdogDiagnosticSeverities,
) : FirDeclarationChecker<FirClass>(MppCheckerKind.Common), ExemptingChecker {

    override val exemptions: Set<ClassId> =
        setOf(WatchdogClassIds.intentionallyWrongDslMarkerTargetsForBackwardsCompatibility)
    override val pairSide = PairSide.EXPECT

    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun check(
        declaration: FirClass,
    ) {
        if (declaration !is FirRegularClass) return
        if (declaration.isActualizedDeclaration()) return
        if (declaration.classKind != ClassKind.ANNOTATION_CLASS) return
        // Only real source is checked, so reports point at code the user wrote rather than at
        // generated declarations.
        if (declaration.source?.kind != KtRealSourceElementKind) return

        val session = context.session
        if (!declaration.hasAnnotation(StandardClassIds.Annotations.DslMarker, session)) return
        if (declaration.hasExemption(WatchdogClassIds.intentionallyWrongDslMarkerTargetsForBackwardsCompatibility)) return

        val targetAnnotation = declaration.getTargetAnnotation(session)
        // A missing @Target, a missing argument and an empty vararg all become an empty list, so
        // each is handled as "no explicit targets".
        val allowedTargetExpressions =
            targetAnnotation
                ?.findArgumentByName(StandardClassIds.Annotations.ParameterNames.targetAllowedTargets)
                ?.unwrapAndFlattenArgument(true)
                .orEmpty()

        if (allowedTargetExpressions.isEmpty()) {
            // A null factory means this diagnostic is disabled, and the whole check ends here.
            val factory = severities[WatchdogDiagnostics.DSL_MARKER_WITHOUT_EXPLICIT_TARGETS] ?: return
            reporter.reportOn(
                declaration.source,
                factory,
                declaration.name,
            )
            return
        }

        // Disabling the no-op diagnostic skips the loop entirely; the missing-target case above is
        // decided independently.
        val noopFactory = severities[WatchdogDiagnostics.DSL_MARKER_NOOP_TARGET] ?: return
        for (expr in allowedTargetExpressions) {
            // Arguments that are not plain enum references, or whose names are not KotlinTarget
            // entries, are skipped rather than reported.
            val target =
                expr.extractEnumValueArgumentInfo()?.enumEntryName?.asString()
                    ?.let(KotlinTarget::valueOrNull)
                    ?: continue
            if (target.isEffectiveDslMarkerTarget()) continue
            // Each report is anchored on its own argument. For example, @Target(CLASS, FUNCTION,
            // PROPERTY) yields two reports, naming FUNCTION and PROPERTY.
            reporter.reportOn(
                expr.source,
                noopFactory,
                declaration.name,
                target.name,
            )
        }
    }

    /**
     * Only these four targets count as effective. Every other KotlinTarget is treated as a no-op
     * for DslMarker.
     */
    private fun KotlinTarget.isEffectiveDslMarkerTarget(): Boolean = when (this) {
        KotlinTarget.CLASS,
        KotlinTarget.ANNOTATION_CLASS,
        KotlinTarget.TYPE,
        KotlinTarget.TYPEALIAS -> true

        else -> false
    }
}
