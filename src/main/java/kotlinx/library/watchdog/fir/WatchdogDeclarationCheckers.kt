/*
 * Builds, once per module session, the set of FIR declaration checkers that the compiler runs for
 * each declaration kind. Each candidate checker is paired with the diagnostics that switch it and
 * is dropped when out of scope. partition then splits the rest into active checkers and disabled
 * exempting ones. assemble groups exempting and disabled checkers under a
 * RedundantExemptionProbingChecker when probing, and wraps every checker for exclusions and
 * recording. The properties initialise in textual order and read each other, so inScope and
 * probing must precede the partitions, which must precede disabled, enclosingProbes and the
 * checker sets.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.fir.FirSession
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.DeclarationCheckers
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.FirDeclarationChecker
import org.jetbrains.kotlin.fir.declarations.FirClass
import org.jetbrains.kotlin.fir.declarations.FirDeclaration
import org.jetbrains.kotlin.fir.declarations.FirFile
import org.jetbrains.kotlin.fir.declarations.FirFunction
import org.jetbrains.kotlin.fir.declarations.FirTypeAlias
import org.jetbrains.kotlin.fir.moduleData
import org.jetbrains.kotlin.platform.jvm.isJvm

/**
 * Creates the watchdog's declaration checkers for one module: the checkers whose diagnostics are
 * enabled, those the module's [CheckScope] admits, the redundant-exemption probes with all checks on
 * (not while existing API is being exempted), and the exclusion and recording wrappers.
 */
internal class WatchdogDeclarationCheckers(
    private val severities: WatchdogDiagnosticSeverities,
    reportUndocumentedClassProperties: Boolean,
    session: FirSession,
    exemptingExistingApi: Boolean,
    dependencyExposure: DependencyExposureCheckConfiguration?,
    private val recorder: WatchdogDiagnosticsRecorder?,
    sourceSetOwnership: SourceSetOwnership,
    checkers: WatchdogFirCheckers,
    private val exclusions: AnnotationBasedCheckExclusions,
    publicTypeWithInternalApiEnabled: Boolean,
) : DeclarationCheckers() {

    /** Whether [checker] checks only what the JVM sees, so a platform-checked source set still runs it. */
    fun isJvmOnly(checker: Any): Boolean = checker is JvmOverloadsChecker || checker is TopLevelJvmNameChecker

    // Out of scope nothing runs; a platform-checked JVM source set runs only the JVM-only checkers.
    private val inScope: (Any) -> Boolean = when {
        // With checks off, no toggled checker is in scope, so every partition comes out empty.
        !checkers.enabled -> { _ -> false }
        // In PLATFORM scope, a JVM module keeps only JvmOverloadsChecker and
        // TopLevelJvmNameChecker; a module on any other platform keeps none.
        checkers.scope == CheckScope.PLATFORM -> { checker -> session.moduleData.platform.isJvm() && isJvmOnly(checker) }
        else -> { _ -> true }
    }
    /**
     * Requires all checks running and is off while existing API is being exempted. It gates the
     * explanation checker, both redundancy checkers and the probe grouping in assemble.
     */
    private val probing = checkers.allChecks && !exemptingExistingApi

    /**
     * A null entry, from a missing dependency exposure configuration or a disabled
     * PUBLIC_TYPE_WITH_INTERNAL_API, is dropped by partition. NonTransitiveDependencyChecker is
     * toggled by no diagnostic, so it is active whenever it is in scope.
     */
    private val basic = partition(
        NullableBooleanChecker(severities).toggledBy(WatchdogDiagnostics.NULLABLE_BOOLEAN_PUBLIC_API),
        PairOrTripleChecker(severities).toggledBy(WatchdogDiagnostics.PAIR_OR_TRIPLE_PUBLIC_API),
        dependencyExposure?.let { NonTransitiveDependencyChecker(session, it).toggledBy() },
        PublicTypeWithInternalApiChecker(severities).toggledBy(WatchdogDiagnostics.PUBLIC_TYPE_WITH_INTERNAL_API)
            .takeIf { publicTypeWithInternalApiEnabled },
        UndocumentedPublicApiChecker(severities, reportUndocumentedClassProperties)
            .toggledBy(WatchdogDiagnostics.UNDOCUMENTED_PUBLIC_API),
    )
    private val function = partition(
        BooleanParameterChecker(severities).toggledBy(WatchdogDiagnostics.BOOLEAN_PARAMETER_PUBLIC_API),
        RequiredParameterAfterOptionalChecker(severities).toggledBy(WatchdogDiagnostics.REQUIRED_PARAMETER_AFTER_OPTIONAL),
        OverloadParameterOrderChecker(severities).toggledBy(WatchdogDiagnostics.INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS),
        JvmOverloadsChecker(severities).toggledBy(WatchdogDiagnostics.DEFAULT_PARAMETERS_WITHOUT_JVM_OVERLOADS),
    )
    /**
     * DslMarkerTargetsChecker stays active while either of its two diagnostics is enabled.
     */
    private val klass = partition(
        DataClassChecker(severities).toggledBy(WatchdogDiagnostics.DATA_CLASS_PUBLIC_API),
        DslMarkerTargetsChecker(severities)
            .toggledBy(WatchdogDiagnostics.DSL_MARKER_NOOP_TARGET, WatchdogDiagnostics.DSL_MARKER_WITHOUT_EXPLICIT_TARGETS),
    )
    private val file = partition(
        TopLevelJvmNameChecker(severities).toggledBy(WatchdogDiagnostics.TOP_LEVEL_API_WITHOUT_JVM_NAME),
    )
    private val typeAlias = partition(
        OpenApiTypeAliasChecker(severities).toggledBy(WatchdogDiagnostics.OPEN_API_WITHOUT_SUBCLASS_OPT_IN),
    )

    /**
     * Pooled across all declaration kinds and handed to both the expect probe and the enclosing
     * probes.
     */
    private val disabled = basic.disabled + function.disabled + klass.disabled + file.disabled + typeAlias.disabled
    /**
     * Built once, so ExpectExemptionRedundancyChecker and EnclosingExemptionRedundancyChecker
     * receive the same instance.
     */
    private val enclosingProbes = EnclosingExemptionProbes(basic.active, function.active, emptyList(), disabled)

    /**
     * ExpectActualPairRecorder is added after assemble, so it is neither wrapped for exclusions
     * nor for recording. It is added only when a recorder exists and checks are enabled.
     */
    override val basicDeclarationCheckers: Set<FirDeclarationChecker<FirDeclaration>> = assemble(
        basic,
        ExemptionExplanationChecker.declarationChecker.takeIf { probing },
        ExpectExemptionRedundancyChecker(
            basic.active, function.active, emptyList(), klass.active, typeAlias.active, disabled, enclosingProbes,
            recorder, sourceSetOwnership::scopeOf, this::isJvmOnly,
        ).takeIf { probing },
    ) + listOfNotNull(recorder?.takeIf { checkers.enabled }?.let { ExpectActualPairRecorder(it) })
    override val functionCheckers: Set<FirDeclarationChecker<FirFunction>> = assemble(function)
    override val classCheckers: Set<FirDeclarationChecker<FirClass>> =
        assemble(klass, EnclosingExemptionRedundancyChecker(enclosingProbes).takeIf { probing })
    override val fileCheckers: Set<FirDeclarationChecker<FirFile>> = assemble(file)
    override val typeAliasCheckers: Set<FirDeclarationChecker<FirTypeAlias>> = assemble(typeAlias)

    // Checkers in scope: those with an enabled diagnostic (or none to configure) are active; the
    // others, if exempting, still count as readers of their exemptions.
    private fun <D : FirDeclaration> partition(
        vararg toggled: Toggled<out FirDeclarationChecker<D>>?,
    ): Partition<FirDeclarationChecker<D>> {
        // If NULLABLE_BOOLEAN_PUBLIC_API is disabled, NullableBooleanChecker lands in off. A
        // checker with no diagnostics always lands in on.
        val (on, off) = toggled.filterNotNull().filter { inScope(it.checker) }
            .partition { it.diagnostics.isEmpty() || it.diagnostics.any(severities::isEnabled) }
        // LinkedHashSet keeps the order written above; a disabled checker that is not an
        // ExemptingChecker is discarded.
        return Partition(on.mapTo(LinkedHashSet()) { it.checker }, off.mapNotNull { it.checker as? ExemptingChecker })
    }

    // The exempting checkers run inside one redundant-exemption probe per declaration kind.
    private fun <D : FirDeclaration> assemble(
        partition: Partition<FirDeclarationChecker<D>>,
        vararg extra: FirDeclarationChecker<D>?,
    ): Set<FirDeclarationChecker<D>> {
        // With probing on, active [A exempting, B plain] and one disabled D, the result is a probe
        // over A and D, then B, then the extras.
        val (exempting, others) = partition.active.partition { it is ExemptingChecker }
        // Without probing, exempting checkers are registered directly and disabled ones are not
        // run at all.
        val probed = if (probing && (exempting.isNotEmpty() || partition.disabled.isNotEmpty())) {
            listOf(RedundantExemptionProbingChecker(exempting, partition.disabled))
        } else exempting
        // The returned set holds the wrappers, not the original checkers.
        return (probed + others + extra.filterNotNull()).mapTo(LinkedHashSet()) { it.wrapped() }
    }

    private fun <D : FirDeclaration> FirDeclarationChecker<D>.wrapped(): FirDeclarationChecker<D> {
        // With no exclusions, the exclusion wrapper is skipped; recording, when present, wraps
        // outside it.
        val excluding = if (exclusions.isEmpty) this else AnnotationExcludingDeclarationChecker(this, exclusions)
        return recorder?.let { RecordingDeclarationChecker(excluding, it) } ?: excluding
    }
}
