/*
 * Turns each Watchdog option the compiler passes in into entries of the compiler configuration,
 * stored under the WatchdogConfigurationKeys keys. pluginOptions declares the accepted option
 * names, and the compiler calls processOption once for each occurrence. Flags must be exactly true
 * or false. List options add to a set of strings. The three structured options (severity, ignore
 * rule and dependency declaration) are split on '=' and stored as entries of a map. Any value that
 * does not parse throws CliOptionProcessingException.
 */
package kotlinx.library.watchdog

import kotlinx.library.watchdog.fir.DependencyDeclaration
import kotlinx.library.watchdog.fir.WatchdogDiagnostics
import kotlinx.library.watchdog.fir.WatchdogSeverity

import org.jetbrains.kotlin.compiler.plugin.AbstractCliOption
import org.jetbrains.kotlin.compiler.plugin.CliOption
import org.jetbrains.kotlin.compiler.plugin.CliOptionProcessingException
import org.jetbrains.kotlin.compiler.plugin.CommandLineProcessor
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.config.CompilerConfigurationKey

/**
 * Parses Watchdog's plugin options (`-P plugin:kotlinx.library.watchdog:<option>=<value>`) into the
 * [WatchdogConfigurationKeys] entries. Repeatable options accumulate; a bad value fails with a
 * [CliOptionProcessingException] naming the option and the value.
 */
public class WatchdogCommandLineProcessor : CommandLineProcessor {
    /**
     * Must equal the id in the `-P plugin:<id>:` prefix, or the compiler does not route these
     * options to this processor.
     */
    override val pluginId: String = PluginInfo.PLUGIN_ID

    /**
     * Each name here must also appear as a branch of the when in processOption. An option declared
     * here without a matching branch would be accepted by the compiler and then fail as Unknown
     * option.
     */
    override val pluginOptions: Collection<AbstractCliOption> = listOf(
        option(DIAGNOSTIC_SEVERITY, "<DIAGNOSTIC_NAME>=ERROR|WARNING|NONE", "Severity of a configurable diagnostic (severity case-insensitive)", true),
        option(ANNOTATION_IGNORE_RULE, "<DIAGNOSTIC_NAME>=<annotation>[:recursive]", "Annotation (fully qualified name) whose declarations, and with :recursive the declarations inside them, a diagnostic skips", true),
        option(INTERNAL_API_ANNOTATION, "<name pattern>", "Annotation class that marks internal API", true),
        option(DIAGNOSTICS_OUTPUT_FILE, "<path>", "File the reported diagnostics are recorded to"),
        option(PUBLIC_TYPE_WITH_INTERNAL_API_ENABLED, "true|false", "Whether PUBLIC_TYPE_WITH_INTERNAL_API is checked (default true)"),
        option(UPDATING_BACKWARDS_COMPATIBILITY_EXEMPTS, "true|false", "Whether existing API is being exempted: no explanation and redundancy checks (default false)"),
        option(REPORT_UNDOCUMENTED_CLASS_PROPERTIES, "true|false", "Whether undocumented class properties are reported (default false)"),
        option(REQUIRE_EXPLICIT_API, "true|false", "Whether the checks run only in explicit API mode (default true)"),
        option(IGNORE_DEPRECATED_API, "true|false", "Whether @Deprecated declarations are left unchecked (default false)"),
        option(COMPILE_DEPENDENCY_PATH, "<path>", "Jar or klib of an explicit compile dependency; switches the dependency exposure check on", true),
        option(TRANSITIVE_DEPENDENCY_PATH, "<path>", "Jar or klib of a dependency published transitively to consumers", true),
        option(DEPENDENCY_DECLARATION, "<path>=<configuration>=<notation>", "Where the dependency at path was declared, e.g. commonMain.implementation and its Gradle notation", true),
        option(EXCLUDED_NAME, "<name pattern>", "Declarations excluded from the checks", true),
        option(INCLUDED_NAME, "<name pattern>", "Declarations included in the checks", true),
        option(INCLUDED_ANNOTATION, "<name pattern>", "Annotation whose declarations are included in the checks", true),
        option(SOURCE_SET_CHECKED_ELSEWHERE, "<source set>", "Source set that another compilation checks", true),
        option(SOURCE_SET_WITH_PLATFORM_CHECKS, "<source set>", "Source set checked elsewhere that still gets the platform checks here", true),
    )

    /**
     * Called once per occurrence of an option, so the repeatable options reach here once for each
     * value.
     */
    override fun processOption(option: AbstractCliOption, value: String, configuration: CompilerConfiguration) {
        // Returns Nothing, so it can end the elvis chains and if conditions below. The message
        // quotes the raw value unchanged.
        fun fail(): Nothing =
            throw CliOptionProcessingException("Invalid value for the option '${option.optionName}': '$value'")
        // toBooleanStrictOrNull accepts only the exact strings true and false. TRUE or yes
        // therefore fail instead of being read as false.
        fun flag(): Boolean = value.toBooleanStrictOrNull() ?: fail()
        // Reads the current set, or an empty set when the key is unset, adds value and stores the
        // new set back. Repeats accumulate, and a duplicate value is kept only once.
        fun append(key: CompilerConfigurationKey<Set<String>>) = configuration.put(key, configuration.get(key, emptySet()) + value)
        val keys = WatchdogConfigurationKeys
        when (option.optionName) {
            DIAGNOSTIC_SEVERITY -> {
                // For NULLABLE_BOOLEAN_PUBLIC_API=warning, name is NULLABLE_BOOLEAN_PUBLIC_API and
                // WARNING matches ignoring case. A value without '=' leaves name as the whole
                // value and the severity text empty, so no severity matches and the option fails.
                val name = value.substringBefore('=')
                val severity = WatchdogSeverity.entries.find { it.name.equals(value.substringAfter('=', ""), ignoreCase = true) }
                // The name must match a known diagnostic in allDiagnostics, so a misspelt
                // diagnostic fails here instead of being stored.
                if (severity == null || WatchdogDiagnostics.allDiagnostics.none { it.name == name }) fail()
                // Adds one entry to the map; a later option for the same diagnostic name replaces
                // that entry.
                configuration.put(keys.DIAGNOSTIC_SEVERITIES, name, severity)
            }
            ANNOTATION_IGNORE_RULE -> {
                val name = value.substringBefore('=')
                // Only the text after the first '=' is parsed, so a value without '=' passes an
                // empty string to parse.
                val rule = AnnotationIgnoreRule.parse(value.substringAfter('=', ""))
                // Unlike diagnosticSeverity, the name is only checked for blankness, not against
                // the known diagnostics.
                if (rule == null || name.isBlank()) fail()
                // Rules accumulate per diagnostic: the stored rules for name, or none when the map
                // or the entry is missing, get the new rule added, so every rule given for one
                // diagnostic is kept.
                val rules = configuration.get(keys.ANNOTATION_IGNORE_RULES)?.get(name).orEmpty()
                configuration.put(keys.ANNOTATION_IGNORE_RULES, name, rules + rule)
            }
            DEPENDENCY_DECLARATION -> {
                // The path and the configuration hold no '='; the notation takes the rest.
                val parts = value.split('=', limit = 3)
                // With limit 3, the value lib.jar=commonMain.implementation=group:art:1.0 splits
                // into lib.jar, commonMain.implementation and group:art:1.0. Fewer than three
                // parts, or any blank part, fails.
                if (parts.size != 3 || parts.any { it.isBlank() }) fail()
                // Keyed by path, so a second declaration for the same path replaces the first.
                configuration.put(keys.DEPENDENCY_DECLARATIONS, parts[0], DependencyDeclaration(parts[1], parts[2]))
            }
            // The path is stored as given, with no check that it exists or is writable.
            DIAGNOSTICS_OUTPUT_FILE -> configuration.put(keys.DIAGNOSTICS_OUTPUT_FILE, value)
            // When one of these five flags is absent, nothing is stored, so the key stays unset.
            PUBLIC_TYPE_WITH_INTERNAL_API_ENABLED -> configuration.put(keys.PUBLIC_TYPE_WITH_INTERNAL_API_ENABLED, flag())
            UPDATING_BACKWARDS_COMPATIBILITY_EXEMPTS -> configuration.put(keys.UPDATING_BACKWARDS_COMPATIBILITY_EXEMPTS, flag())
            REPORT_UNDOCUMENTED_CLASS_PROPERTIES -> configuration.put(keys.REPORT_UNDOCUMENTED_CLASS_PROPERTIES, flag())
            REQUIRE_EXPLICIT_API -> configuration.put(keys.REQUIRE_EXPLICIT_API, flag())
            IGNORE_DEPRECATED_API -> configuration.put(keys.IGNORE_DEPRECATED_API, flag())
            // Patterns and paths go through append and are stored as raw strings; nothing here
            // parses or validates them.
            INTERNAL_API_ANNOTATION -> append(keys.INTERNAL_API_ANNOTATIONS)
            COMPILE_DEPENDENCY_PATH -> append(keys.COMPILE_DEPENDENCY_PATHS)
            TRANSITIVE_DEPENDENCY_PATH -> append(keys.TRANSITIVE_DEPENDENCY_PATHS)
            EXCLUDED_NAME -> append(keys.EXCLUDED_NAMES)
            INCLUDED_NAME -> append(keys.INCLUDED_NAMES)
            INCLUDED_ANNOTATION -> append(keys.INCLUDED_ANNOTATIONS)
            SOURCE_SET_CHECKED_ELSEWHERE -> append(keys.SOURCE_SETS_CHECKED_ELSEWHERE)
            SOURCE_SET_WITH_PLATFORM_CHECKS -> append(keys.SOURCE_SETS_WITH_PLATFORM_CHECKS)
            else -> throw CliOptionProcessingException("Unknown option: ${option.optionName}")
        }
    }

    /**
     * Option names as written after the plugin id on the command line. The same constants serve
     * both pluginOptions and the matching in processOption.
     */
    private companion object {
        const val DIAGNOSTIC_SEVERITY = "diagnosticSeverity"
        const val ANNOTATION_IGNORE_RULE = "annotationIgnoreRule"
        const val INTERNAL_API_ANNOTATION = "internalApiAnnotation"
        const val DIAGNOSTICS_OUTPUT_FILE = "diagnosticsOutputFile"
        const val PUBLIC_TYPE_WITH_INTERNAL_API_ENABLED = "publicTypeWithInternalApiEnabled"
        const val UPDATING_BACKWARDS_COMPATIBILITY_EXEMPTS = "updatingBackwardsCompatibilityExempts"
        const val REPORT_UNDOCUMENTED_CLASS_PROPERTIES = "reportUndocumentedClassProperties"
        const val REQUIRE_EXPLICIT_API = "requireExplicitApi"
        const val IGNORE_DEPRECATED_API = "ignoreDeprecatedApi"
        const val COMPILE_DEPENDENCY_PATH = "compileDependencyPath"
        const val TRANSITIVE_DEPENDENCY_PATH = "transitiveDependencyPath"
        const val DEPENDENCY_DECLARATION = "dependencyDeclaration"
        const val EXCLUDED_NAME = "excludedName"
        const val INCLUDED_NAME = "includedName"
        const val INCLUDED_ANNOTATION = "includedAnnotation"
        const val SOURCE_SET_CHECKED_ELSEWHERE = "sourceSetCheckedElsewhere"
        const val SOURCE_SET_WITH_PLATFORM_CHECKS = "sourceSetWithPlatformChecks"

        /**
         * No option is required. repeatable sets allowMultipleOccurrences; without it, the
         * compiler rejects a second occurrence of the option.
         */
        fun option(name: String, valueDescription: String, description: String, repeatable: Boolean = false) =
            CliOption(name, valueDescription, description, required = false, allowMultipleOccurrences = repeatable)
    }
}
