/*
 * Holds the parsed plugin settings. When the compiler configures FIR, it registers factories that
 * hand these settings to the watchdog's checkers and session components. Each factory runs for
 * every FIR session, so each session gets its own WatchdogFirCheckers, ConfiguredApiFilters and
 * ConfiguredInternalApiAnnotations built from the same settings.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.fir.FirSession
import org.jetbrains.kotlin.fir.extensions.FirExtensionRegistrar

/**
 * Registers the watchdog checkers, their diagnostics and the session components the checkers read.
 */
internal class WatchdogFirExtensionRegistrar(
    private val severities: WatchdogDiagnosticSeverities,
    private val annotationBasedExclusions: AnnotationBasedCheckExclusions,
    private val internalApiAnnotations: Set<String>,
    private val recorder: WatchdogDiagnosticsRecorder?,
    private val dependencyExposure: DependencyExposureCheckConfiguration?,
    private val publicTypeWithInternalApiEnabled: Boolean,
    private val exemptingExistingApi: Boolean,
    private val reportUndocumentedClassProperties: Boolean,
    private val requireExplicitApi: Boolean,
    private val ignoreDeprecatedApi: Boolean,
    private val excludedNames: Set<String>,
    private val includedNames: Set<String>,
    private val includedAnnotations: Set<String>,
    private val sourceSetOwnership: SourceSetOwnership,
) : FirExtensionRegistrar() {
    override fun ExtensionRegistrarContext.configurePlugin() {
        +{ session: FirSession ->
            WatchdogFirCheckers(
                session, severities, annotationBasedExclusions, recorder, dependencyExposure,
                publicTypeWithInternalApiEnabled, exemptingExistingApi, reportUndocumentedClassProperties,
                requireExplicitApi, sourceSetOwnership,
            )
        }
        +{ session: FirSession ->
            ConfiguredApiFilters(session, excludedNames, includedNames, includedAnnotations)
        }
        +{ session: FirSession -> ConfiguredInternalApiAnnotations(session, internalApiAnnotations) }
        // Registered only when the option is set, so FirSession.ignoredDeprecatedApi is null
        // otherwise; the component's presence alone carries the setting.
        if (ignoreDeprecatedApi) +::IgnoredDeprecatedApi
        // Registers WatchdogDiagnostics as a diagnostic container, so the compiler knows the
        // factories that the checkers report with.
        registerDiagnosticContainers(WatchdogDiagnostics)
    }
}
