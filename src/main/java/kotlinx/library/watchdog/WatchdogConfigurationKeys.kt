package kotlinx.library.watchdog

import kotlinx.library.watchdog.fir.DependencyDeclaration
import kotlinx.library.watchdog.fir.WatchdogSeverity
import org.jetbrains.kotlin.config.CompilerConfigurationKey

/**
 * The compiler configuration entries that [WatchdogCommandLineProcessor] fills and
 * [WatchdogComponentRegistrar] reads.
 */
public object WatchdogConfigurationKeys {
    /** Severity overrides by diagnostic name. */
    public val DIAGNOSTIC_SEVERITIES: CompilerConfigurationKey<Map<String, WatchdogSeverity>> =
        CompilerConfigurationKey.create("diagnostic severities")

    /** Annotations that exclude declarations from a diagnostic, by diagnostic name. */
    public val ANNOTATION_IGNORE_RULES: CompilerConfigurationKey<Map<String, Set<AnnotationIgnoreRule>>> =
        CompilerConfigurationKey.create("annotation ignore rules")

    /** Name patterns of annotation classes that mark internal API. */
    public val INTERNAL_API_ANNOTATIONS: CompilerConfigurationKey<Set<String>> =
        CompilerConfigurationKey.create("internal API annotations")

    /** The file the reported diagnostics are recorded to. */
    public val DIAGNOSTICS_OUTPUT_FILE: CompilerConfigurationKey<String> =
        CompilerConfigurationKey.create("diagnostics output file")

    /** Whether PUBLIC_TYPE_WITH_INTERNAL_API is checked. */
    public val PUBLIC_TYPE_WITH_INTERNAL_API_ENABLED: CompilerConfigurationKey<Boolean> =
        CompilerConfigurationKey.create("public type with internal API enabled")

    /** Whether the compilation exempts existing API (explanation and redundancy checks are off). */
    public val UPDATING_BACKWARDS_COMPATIBILITY_EXEMPTS: CompilerConfigurationKey<Boolean> =
        CompilerConfigurationKey.create("updating backwards compatibility exempts")

    /** Whether undocumented class properties are reported. */
    public val REPORT_UNDOCUMENTED_CLASS_PROPERTIES: CompilerConfigurationKey<Boolean> =
        CompilerConfigurationKey.create("report undocumented class properties")

    /** Whether the checks run only when explicit API mode is on. */
    public val REQUIRE_EXPLICIT_API: CompilerConfigurationKey<Boolean> =
        CompilerConfigurationKey.create("require explicit API")

    /** Whether `@Deprecated` declarations are left unchecked. */
    public val IGNORE_DEPRECATED_API: CompilerConfigurationKey<Boolean> =
        CompilerConfigurationKey.create("ignore deprecated API")

    /** Paths of the explicit compile dependencies. */
    public val COMPILE_DEPENDENCY_PATHS: CompilerConfigurationKey<Set<String>> =
        CompilerConfigurationKey.create("compile dependency paths")

    /** Paths of the dependencies published transitively to consumers. */
    public val TRANSITIVE_DEPENDENCY_PATHS: CompilerConfigurationKey<Set<String>> =
        CompilerConfigurationKey.create("transitive dependency paths")

    /** Where each dependency was declared in the build script, by dependency file path. */
    public val DEPENDENCY_DECLARATIONS: CompilerConfigurationKey<Map<String, DependencyDeclaration>> =
        CompilerConfigurationKey.create("dependency declarations")

    /** Name patterns of declarations excluded from the checks. */
    public val EXCLUDED_NAMES: CompilerConfigurationKey<Set<String>> =
        CompilerConfigurationKey.create("excluded names")

    /** Name patterns of declarations included in the checks. */
    public val INCLUDED_NAMES: CompilerConfigurationKey<Set<String>> =
        CompilerConfigurationKey.create("included names")

    /** Name patterns of annotations whose declarations are included in the checks. */
    public val INCLUDED_ANNOTATIONS: CompilerConfigurationKey<Set<String>> =
        CompilerConfigurationKey.create("included annotations")

    /** Source sets checked in another compilation. */
    public val SOURCE_SETS_CHECKED_ELSEWHERE: CompilerConfigurationKey<Set<String>> =
        CompilerConfigurationKey.create("source sets checked elsewhere")

    /** Source sets, among those checked elsewhere, that still get the platform checks here. */
    public val SOURCE_SETS_WITH_PLATFORM_CHECKS: CompilerConfigurationKey<Set<String>> =
        CompilerConfigurationKey.create("source sets with platform checks")
}
