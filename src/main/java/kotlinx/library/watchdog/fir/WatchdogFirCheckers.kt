package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.config.AnalysisFlags
import org.jetbrains.kotlin.config.ExplicitApiMode
import org.jetbrains.kotlin.fir.FirSession
import org.jetbrains.kotlin.fir.languageVersionSettings
import org.jetbrains.kotlin.fir.moduleData
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.DeclarationCheckers
import org.jetbrains.kotlin.fir.analysis.checkers.type.FirTypeChecker
import org.jetbrains.kotlin.fir.analysis.checkers.type.TypeCheckers
import org.jetbrains.kotlin.fir.analysis.extensions.FirAdditionalCheckersExtension
import org.jetbrains.kotlin.fir.types.FirResolvedTypeRef

/**
 * Registers the declaration and type checkers for one session; checks are decided once, at
 * construction.
 */
internal class WatchdogFirCheckers(
    session: FirSession,
    severities: WatchdogDiagnosticSeverities,
    annotationBasedExclusions: AnnotationBasedCheckExclusions = AnnotationBasedCheckExclusions.NONE,
    recorder: WatchdogDiagnosticsRecorder? = null,
    dependencyExposure: DependencyExposureCheckConfiguration? = null,
    publicTypeWithInternalApiEnabled: Boolean = true,
    exemptingExistingApi: Boolean = false,
    reportUndocumentedClassProperties: Boolean = false,
    requireExplicitApi: Boolean = true,
    sourceSetOwnership: SourceSetOwnership = SourceSetOwnership.NONE,
) : FirAdditionalCheckersExtension(session) {

    // Checks are on unless explicit API mode is required but disabled; the module's source-set
    // ownership then decides whether it gets all checks, a reduced set, or none.
    private val checksOn = !requireExplicitApi ||
        session.languageVersionSettings.getFlag(AnalysisFlags.explicitApiMode) != ExplicitApiMode.DISABLED
    /**
     * Computed once per session from its module data, so every checker in this session sees the
     * same scope.
     */
    internal val scope = sourceSetOwnership.scopeOf(session.moduleData)

    internal val enabled = checksOn && scope != CheckScope.NONE
    /**
     * Implies enabled; a reduced scope keeps enabled true but allChecks false.
     */
    internal val allChecks = enabled && scope == CheckScope.ALL

    /**
     * Receives this instance; checksOn, scope, enabled and allChecks are declared above, so they
     * are already set when it is handed over.
     */
    override val declarationCheckers: DeclarationCheckers =
        WatchdogDeclarationCheckers(
            severities,
            reportUndocumentedClassProperties,
            session,
            exemptingExistingApi,
            dependencyExposure,
            recorder,
            sourceSetOwnership,
            this,
            annotationBasedExclusions,
            publicTypeWithInternalApiEnabled,
        )

    // The exemption explanation check runs only with all checks on and outside the exemption of
    // existing API; with a recorder, each checker is wrapped so its reports are recorded.
    override val typeCheckers: TypeCheckers = object : TypeCheckers() {
        // When the condition fails, setOfNotNull yields an empty set, so no type checker runs.
        override val resolvedTypeRefCheckers: Set<FirTypeChecker<FirResolvedTypeRef>> = setOfNotNull(
            ExemptionExplanationChecker.typeChecker.takeIf {
                allChecks && !exemptingExistingApi
            },
        ).let { checkers -> recorder?.let { rec -> checkers.mapTo(mutableSetOf()) { RecordingTypeChecker(it, rec) } } ?: checkers }
    }
}

/**
 * Pairs a checker with the diagnostics that switch it; the vararg is copied to a list, which is
 * empty when none are given.
 */
internal fun <C> C.toggledBy(vararg diagnostics: ConfigurableWatchdogDiagnostic<*>): Toggled<C> =
    Toggled(this, diagnostics.toList())
