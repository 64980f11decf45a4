/*
 * Reads Watchdog's options from the compiler configuration, fills in a default for each absent
 * key, and passes them all into one WatchdogFirExtensionRegistrar registered through
 * FirExtensionRegistrarAdapter. Two groups are optional as a whole: there is no diagnostics
 * recorder without an output file, and no dependency exposure configuration without compile
 * dependency paths.
 */
package kotlinx.library.watchdog

import java.io.File

import kotlinx.library.watchdog.fir.AnnotationBasedCheckExclusions
import kotlinx.library.watchdog.fir.DependencyExposureCheckConfiguration
import kotlinx.library.watchdog.fir.SourceSetOwnership
import kotlinx.library.watchdog.fir.WatchdogDiagnosticSeverities
import kotlinx.library.watchdog.fir.WatchdogDiagnosticsRecorder
import kotlinx.library.watchdog.fir.WatchdogFirExtensionRegistrar

import org.jetbrains.kotlin.compiler.plugin.CompilerPluginRegistrar
import org.jetbrains.kotlin.compiler.plugin.devkit.DevKitComponentRegistrar
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.fir.extensions.FirExtensionRegistrarAdapter

/**
 * Wires the [WatchdogConfigurationKeys] entries of the compiler configuration into Watchdog's FIR
 * extension.
 */
public class WatchdogComponentRegistrar : DevKitComponentRegistrar {
    /**
     * Registers Watchdog's FIR extension, configured from [configuration].
     */
    override fun CompilerPluginRegistrar.ExtensionStorage.registerExtensions(configuration: CompilerConfiguration) {
        // An absent key gives an empty map rather than null, so the severities wrapper is always
        // built.
        val severities = WatchdogDiagnosticSeverities(configuration.get(WatchdogConfigurationKeys.DIAGNOSTIC_SEVERITIES, emptyMap()))
        // As with severities, missing ignore rules become an empty map, so the exclusions object
        // always exists.
        val annotationBasedExclusions = AnnotationBasedCheckExclusions(configuration.get(WatchdogConfigurationKeys.ANNOTATION_IGNORE_RULES, emptyMap()))
        val internalApiAnnotations = configuration.get(WatchdogConfigurationKeys.INTERNAL_API_ANNOTATIONS, emptySet<String>())
        // This key has no default and stays null when it is missing; the recorder step below
        // relies on that null.
        val diagnosticsOutputFile = configuration.get(WatchdogConfigurationKeys.DIAGNOSTICS_OUTPUT_FILE)
        // No recorder when no diagnostics output file is configured.
        val diagnosticsRecorder = diagnosticsOutputFile?.let { WatchdogDiagnosticsRecorder(File(it)) }
        // The public-type-with-internal-API check defaults to on when the key is absent, while the
        // next two options default to off.
        val publicTypeWithInternalApiEnabled = configuration.get(WatchdogConfigurationKeys.PUBLIC_TYPE_WITH_INTERNAL_API_ENABLED, true)
        val exemptingExistingApi = configuration.get(WatchdogConfigurationKeys.UPDATING_BACKWARDS_COMPATIBILITY_EXEMPTS, false)
        val reportUndocumentedClassProperties = configuration.get(WatchdogConfigurationKeys.REPORT_UNDOCUMENTED_CLASS_PROPERTIES, false)
        // Explicit API is required unless the configuration sets this key to false.
        val explicitApiRequired = configuration.get(WatchdogConfigurationKeys.REQUIRE_EXPLICIT_API, true)
        // No dependency exposure configuration when no compile dependency paths are configured.
        val dependencyExposureConfig = configuration.get(WatchdogConfigurationKeys.COMPILE_DEPENDENCY_PATHS)
            ?.let {
                // The transitive paths and dependency declarations are read only once compile
                // paths exist, and each defaults to empty when its key is missing.
                DependencyExposureCheckConfiguration(
                    compileDependencies = it,
                    transitiveDependencies = configuration.get(WatchdogConfigurationKeys.TRANSITIVE_DEPENDENCY_PATHS, emptySet()),
                    dependencyDeclarations = configuration.get(WatchdogConfigurationKeys.DEPENDENCY_DECLARATIONS, emptyMap()),
                )
            }
        // The arguments are positional and must keep the constructor's order. Several adjacent
        // Booleans share a type, so swapping two of them, such as exemptingExistingApi and
        // reportUndocumentedClassProperties, would still compile but would change which check each
        // flag controls. The options read inline here default to false or to empty sets.
        FirExtensionRegistrarAdapter.registerExtension(
            WatchdogFirExtensionRegistrar(
                severities,
                annotationBasedExclusions,
                internalApiAnnotations,
                diagnosticsRecorder,
                dependencyExposureConfig,
                publicTypeWithInternalApiEnabled,
                exemptingExistingApi,
                reportUndocumentedClassProperties,
                explicitApiRequired,
                configuration.get(WatchdogConfigurationKeys.IGNORE_DEPRECATED_API, false),
                configuration.get(WatchdogConfigurationKeys.EXCLUDED_NAMES, emptySet()),
                configuration.get(WatchdogConfigurationKeys.INCLUDED_NAMES, emptySet()),
                configuration.get(WatchdogConfigurationKeys.INCLUDED_ANNOTATIONS, emptySet()),
                SourceSetOwnership(
                    checkedElsewhere = configuration.get(WatchdogConfigurationKeys.SOURCE_SETS_CHECKED_ELSEWHERE, emptySet()),
                    platformChecked = configuration.get(WatchdogConfigurationKeys.SOURCE_SETS_WITH_PLATFORM_CHECKS, emptySet()),
                ),
            ),
        )
    }
}
