/*
 * Compiles small sources with plugin options given as `name=value` strings and checks how each
 * value is parsed and what it does to the checks. A bad value must fail the compile with a
 * `COMPILER_ARGUMENTS_ERROR` and no findings. Good values change severities, silence a diagnostic
 * by annotation, filter declarations by name, annotation, deprecation or internal marker, write a
 * tab-separated diagnostics file, or take checks off a common source set. Expected findings are
 * written diagnostic@file:line, counted from the first line of each trimmed source.
 */
package kotlinx.library.watchdog

import java.io.File
import kotlinx.library.watchdog.WatchdogCompiler.assertFound
import kotlinx.library.watchdog.WatchdogCompiler.compile
import kotlinx.library.watchdog.WatchdogCompiler.compileMultiplatform
import org.jetbrains.kotlin.cli.common.ExitCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The plugin's options: how their values are parsed, and what each does to the checks. */
class OptionsTest {
    private val dataClass = mapOf(
        "Data.kt" to """
            @file:JvmName("Data")
            package lib

            public data class Point(val x: Int)
        """.trimIndent(),
    )

    /** Asserts that [option] fails the compile before any check, with a message naming the option and value. */
    private fun assertRejected(option: String) {
        val result = compile(dataClass, listOf(option))
        // Only the first `=` splits. `diagnosticSeverity=NO_SUCH_DIAGNOSTIC=ERROR` gives the name
        // `diagnosticSeverity` and the value `NO_SUCH_DIAGNOSTIC=ERROR`, which is how the message
        // must quote them.
        val (name, value) = option.split("=", limit = 2)
        assertEquals(ExitCode.COMPILATION_ERROR, result.exitCode, result.output)
        assertTrue("error: [COMPILER_ARGUMENTS_ERROR] Invalid value for the option '$name': '$value'" in result.output, result.output)
        // With no arguments no finding is expected, since the compile fails on the option.
        result.assertFound()
    }

    @Test
    fun `every option is accepted, and an unknown diagnostic, a bad severity or a bad ignore rule fails the compile`() {
        val out = File.createTempFile("watchdog", ".tsv").apply { deleteOnExit() }
        // Every option appears once with a valid value, and none of them silences `Point`: `lib.*`
        // includes it and `lib.Other` does not exclude it.
        compile(
            dataClass,
            listOf(
                "diagnosticSeverity=UNDOCUMENTED_PUBLIC_API=NONE", "annotationIgnoreRule=BOOLEAN_PARAMETER_PUBLIC_API=lib.Keep:recursive",
                "internalApiAnnotation=lib.Internal", "diagnosticsOutputFile=${out.path}", "publicTypeWithInternalApiEnabled=true",
                "updatingBackwardsCompatibilityExempts=false", "reportUndocumentedClassProperties=true", "requireExplicitApi=true",
                "ignoreDeprecatedApi=true", "compileDependencyPath=dep.jar", "transitiveDependencyPath=dep.jar",
                "dependencyDeclaration=dep.jar=api=\"g:a:1\"", "excludedName=lib.Other", "includedName=lib.*",
                "includedAnnotation=lib.Checked", "sourceSetCheckedElsewhere=common", "sourceSetWithPlatformChecks=common",
            ),
        ).assertFound("DATA_CLASS_PUBLIC_API@Data.kt:4")
        assertRejected("diagnosticSeverity=NO_SUCH_DIAGNOSTIC=ERROR")
        assertRejected("diagnosticSeverity=DATA_CLASS_PUBLIC_API=LOUD")
        // Of the rule suffixes shown, only `:recursive` is accepted.
        assertRejected("annotationIgnoreRule=DATA_CLASS_PUBLIC_API=lib.Keep:always")
    }

    @Test
    fun `option values are parsed strictly, severities in any case`() {
        // `==lib.Keep` leaves the diagnostic name empty. Booleans accept `true` and `false` but
        // not `yes`. A dependency declaration needs a jar, a non-blank configuration and a
        // notation, as in `dep.jar=api="g:a:1"`.
        listOf(
            "annotationIgnoreRule==lib.Keep", // no diagnostic name
            "annotationIgnoreRule=DATA_CLASS_PUBLIC_API=:recursive", // no annotation
            "requireExplicitApi=yes",
            "dependencyDeclaration=dep.jar=api", // no notation
            "dependencyDeclaration=dep.jar==g:a:1", // blank configuration
        ).forEach(::assertRejected)
        // Severity names match in any case, so lower-case `warning` is accepted.
        val lowerCase = compile(dataClass, listOf("diagnosticSeverity=DATA_CLASS_PUBLIC_API=warning"))
        assertEquals("warning", lowerCase.named("DATA_CLASS_PUBLIC_API").single().severity, lowerCase.output)
    }

    @Test
    fun `repeated options accumulate`() {
        val source = mapOf(
            "Many.kt" to """
                @file:JvmName("Many")
                package lib

                public data class Point(val x: Int)
                public data class Size(val w: Int)
                public data class Range(val s: Int)
                public fun draw(filled: Boolean, stroke: Pair<Int, Int>): Int = 0
            """.trimIndent(),
        )
        val options = listOf(
            "excludedName=lib.Point", "excludedName=lib.Size",
            "diagnosticSeverity=BOOLEAN_PARAMETER_PUBLIC_API=NONE", "diagnosticSeverity=PAIR_OR_TRIPLE_PUBLIC_API=NONE",
        )
        compile(source, options).assertFound("DATA_CLASS_PUBLIC_API@Many.kt:6")
    }

    @Test
    fun `a diagnostic set to warning, error or none is reported so, or not at all`() {
        val source = mapOf(
            "Api.kt" to """
                @file:JvmName("Api")
                package lib
                import kotlinx.library.watchdog.*

                public data class Point(val x: Int)
                public fun draw(filled: Boolean): Int = 0
                @IntentionallyBooleanParameter(ExemptionReason.API_DESIGN)
                public fun fill(filled: Boolean): Int = 0
            """.trimIndent(),
        )
        val lowered = compile(source, listOf("diagnosticSeverity=DATA_CLASS_PUBLIC_API=WARNING", "diagnosticSeverity=BOOLEAN_PARAMETER_PUBLIC_API=NONE"))
        // No check reports a Boolean parameter now, so its exemption is redundant.
        lowered.assertFound("DATA_CLASS_PUBLIC_API@Api.kt:5", "REDUNDANT_EXEMPTION@Api.kt:7")
        // Only warnings remain, and the compile succeeds.
        assertEquals(ExitCode.OK, lowered.exitCode, lowered.output)
        assertEquals("warning", lowered.named("DATA_CLASS_PUBLIC_API").single().severity)
        // No declaration here has a KDoc, so raising `UNDOCUMENTED_PUBLIC_API` makes each of its
        // findings an error.
        val raised = compile(source, listOf("diagnosticSeverity=UNDOCUMENTED_PUBLIC_API=ERROR"))
        assertEquals(setOf("error"), raised.named("UNDOCUMENTED_PUBLIC_API").map { it.severity }.toSet(), raised.output)
    }

    @Test
    fun `a configured annotation silences its diagnostic, with recursive also inside the annotated declaration`() {
        compile(
            mapOf(
                "Rules.kt" to """
                    @file:JvmName("Rules")
                    package lib

                    public annotation class Keep
                    public annotation class KeepAll
                    @Keep public data class Point(val x: Int)
                    @KeepAll public class Canvas { public fun draw(filled: Boolean): Int = 0 }
                    public fun fill(filled: Boolean): Int = 0
                """.trimIndent(),
            ),
            listOf("annotationIgnoreRule=DATA_CLASS_PUBLIC_API=lib.Keep", "annotationIgnoreRule=BOOLEAN_PARAMETER_PUBLIC_API=lib.KeepAll:recursive"),
        ).assertFound("BOOLEAN_PARAMETER_PUBLIC_API@Rules.kt:8")
    }

    @Test
    fun `a plain rule holds on the annotated declaration, a recursive one on all inside it, each for its own diagnostic`() {
        compile(
            mapOf(
                "Nesting.kt" to """
                    @file:JvmName("Nesting")
                    package lib

                    public annotation class Plain
                    public annotation class Deep
                    @Plain public class Outer { public fun draw(filled: Boolean): Int = 0 }
                    public class Inner { @Plain public fun draw(filled: Boolean): Int = 0 }
                    @Deep public class Tree { public class Branch { public fun draw(filled: Boolean): Int = 0 } }
                    @Deep public fun fill(filled: Boolean): Int = 0
                    @Plain @Deep public data class Point(val x: Int)
                """.trimIndent(),
            ),
            listOf("annotationIgnoreRule=BOOLEAN_PARAMETER_PUBLIC_API=lib.Plain", "annotationIgnoreRule=BOOLEAN_PARAMETER_PUBLIC_API=lib.Deep:recursive"),
        ).assertFound("BOOLEAN_PARAMETER_PUBLIC_API@Nesting.kt:6", "DATA_CLASS_PUBLIC_API@Nesting.kt:10")
    }

    private val filtered = mapOf(
        "Api.kt" to """
            @file:JvmName("Api")
            package lib

            public annotation class Checked
            public data class Point(val x: Int)
            public data class Size(val w: Int)
            @Checked public data class Range(val s: Int)
        """.trimIndent(),
        "Facade.kt" to """
            package lib

            public fun draw(filled: Boolean): Int = 0
        """.trimIndent(),
        "Named.kt" to """
            @file:JvmName("Renamed")
            package lib

            public fun fill(filled: Boolean): Int = 0
        """.trimIndent(),
    )

    @Test
    fun `excluded and included names and annotations, and file facade names, decide what is checked`() {
        // Excluding a facade name unchecks the top-level functions in that file, so neither `draw`
        // nor `fill` is reported. Of the data classes only `Size` drops out.
        compile(filtered, listOf("excludedName=lib.Size", "excludedName=lib.FacadeKt", "excludedName=lib.Renamed"))
            .assertFound("DATA_CLASS_PUBLIC_API@Api.kt:5", "DATA_CLASS_PUBLIC_API@Api.kt:7")
        // With inclusions only what is named or annotated is checked: `Point` by name, `Range`
        // through `@Checked`, and `draw` through its facade, which gives both Facade.kt findings.
        // `Size` and `fill` drop out.
        compile(filtered, listOf("includedName=lib.Point", "includedName=lib.FacadeKt", "includedAnnotation=lib.Checked")).assertFound(
            "DATA_CLASS_PUBLIC_API@Api.kt:5", "DATA_CLASS_PUBLIC_API@Api.kt:7",
            "TOP_LEVEL_API_WITHOUT_JVM_NAME@Facade.kt:3", "BOOLEAN_PARAMETER_PUBLIC_API@Facade.kt:3",
        )
    }

    @Test
    fun `an exclusion wins over an inclusion, and an inclusion reaches members and enclosing classes`() {
        compile(
            mapOf(
                "Api.kt" to """
                    @file:JvmName("Api")
                    package lib

                    public data class Point(val x: Int)
                    public class Canvas { public fun draw(filled: Boolean): Int = 0 }
                    public data class Shape(val x: Int) { public fun fill(filled: Boolean): Int = 0 }
                    public class Board { public fun flip(up: Boolean): Int = 0 }
                    public fun top(up: Boolean): Int = 0
                """.trimIndent(),
            ),
            listOf(
                "includedName=lib.Point", "excludedName=lib.Point",
                "includedName=lib.Canvas.draw", "excludedName=lib.Can*",
                "includedName=lib.**.fill",
                "includedName=lib.Board", "excludedName=lib.*flip", // `*` stays within one name segment
                "includedName=lib.top", "excludedName=lib.Api",
            ),
        ).assertFound("DATA_CLASS_PUBLIC_API@Api.kt:6", "BOOLEAN_PARAMETER_PUBLIC_API@Api.kt:6", "BOOLEAN_PARAMETER_PUBLIC_API@Api.kt:7")
    }

    @Test
    fun `deprecated declarations are unchecked with ignoreDeprecatedApi`() {
        val source = mapOf(
            "Old.kt" to """
                @file:JvmName("Old")
                package lib

                @Deprecated("Use Size") public data class Point(val x: Int)
                @Deprecated("Use Board") public class Canvas { public fun draw(filled: Boolean): Int = 0 }
                public data class Size(val w: Int)
            """.trimIndent(),
        )
        // `Canvas.draw` is not deprecated itself but drops out under its deprecated class, which
        // leaves only `Size`.
        compile(source, listOf("ignoreDeprecatedApi=true")).assertFound("DATA_CLASS_PUBLIC_API@Old.kt:6")
        compile(source).assertFound("DATA_CLASS_PUBLIC_API@Old.kt:4", "BOOLEAN_PARAMETER_PUBLIC_API@Old.kt:5", "DATA_CLASS_PUBLIC_API@Old.kt:6")
    }

    @Test
    fun `declarations with a configured internal API annotation, or one marked InternalAnnotationMarker, are unchecked`() {
        val source = mapOf(
            "Internal.kt" to """
                @file:JvmName("Internal")
                package lib
                import kotlinx.library.watchdog.InternalAnnotationMarker

                public annotation class Hidden
                @InternalAnnotationMarker public annotation class Marked
                @Hidden public data class Point(val x: Int)
                @Marked public class Canvas { public fun draw(filled: Boolean): Int = 0 }
                public data class Size(val w: Int)
            """.trimIndent(),
        )
        compile(source, listOf("internalApiAnnotation=lib.Hid*")).assertFound("DATA_CLASS_PUBLIC_API@Internal.kt:9")
        compile(source).assertFound("DATA_CLASS_PUBLIC_API@Internal.kt:7", "DATA_CLASS_PUBLIC_API@Internal.kt:9")
    }

    @Test
    fun `the diagnostics output file lists diagnostics, expect-actual pairs and redundant copies, tab-separated`() {
        val out = File.createTempFile("watchdog", ".tsv").apply { deleteOnExit() }
        val exemption = "@IntentionallyBooleanParameter(ExemptionReason.API_DESIGN)"
        val point = "public data class Point(val x: Int)"
        // Both sides of `scale` carry a Boolean-parameter exemption, though `scale` takes an
        // `Int`. The common copy is therefore reported redundant and the jvm copy recorded as a
        // redundant copy.
        val expect = "$exemption\npublic expect fun scale(factor: Int): Int"
        val actual = "$exemption\npublic actual fun scale(factor: Int): Int = factor"
        // The two suppressed data classes leave no data-class records. The bare annotation on
        // `Span`'s parameter still gives one unexplained-exemption record.
        val common = "@file:JvmName(\"Common\")\npackage lib\nimport kotlinx.library.watchdog.*\n\n$expect\n$point\n" +
            "@Suppress(\"DATA_CLASS_PUBLIC_API\") public data class Size(val w: Int)\n" +
            "@Suppress(\"DATA_CLASS_PUBLIC_API\") public data class Span(@IntentionallyPairOrTriple val ends: Pair<Int, Int>)\n"
        // The two `move` overloads order `x` and `y` differently, which yields the two
        // parameter-order records.
        val jvm = "@file:JvmName(\"Jvm\")\npackage lib\nimport kotlinx.library.watchdog.*\n\n$actual\n" +
            "public fun move(x: Int, y: String): Int = x\npublic fun move(y: String, x: Int, z: Int): Int = x\n"
        // For example, the exemption starts at offset 71 in `common`, after the file annotation,
        // package, import and blank lines. It is 58 characters long, so `at(common, exemption)`
        // gives 71, 129, 71, 129.
        compileMultiplatform(common, jvm, listOf("diagnosticsOutputFile=${out.path}"))

        // Offsets of the element, twice (element and range), with the paths made relative.
        fun at(text: String, part: String) = text.indexOf(part).let { "$it\t${it + part.length}" }.let { "$it\t$it" }
        // The first record's path gives the directory stripped from every record, which takes all
        // sources to share that directory.
        val dir = File(out.readLines().first().split('\t')[1]).parent + File.separator
        // Undocumented findings are dropped because no declaration here has a KDoc.
        val lines = out.readLines().map { it.replace(dir, "").split('\t') }.filter { it[0] != "UNDOCUMENTED_PUBLIC_API" }
        // Overload records are checked by shape below; every other record must match exactly.
        val (overloads, others) = lines.partition { it[0] == "INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS" }
        // Each once: the parameter's exemption is not recorded again for its property and the data class's members.
        assertEquals(
            listOf(
                "EXEMPTION_WITHOUT_EXPLANATION\tcommon.kt\t${at(common, "@IntentionallyPairOrTriple")}\tIntentionallyPairOrTriple\tOTHER",
                "DATA_CLASS_PUBLIC_API\tcommon.kt\t${at(common, point)}\tPoint",
                "EXPECT_ACTUAL_PAIR\tjvm.kt\t${at(jvm, actual)}\tcommon.kt\t${common.indexOf(expect)}\t${common.indexOf(expect) + expect.length}",
                "REDUNDANT_EXEMPTION\tcommon.kt\t${at(common, exemption)}\tIntentionallyBooleanParameter\tdeclaration",
                "REDUNDANT_COPY\tjvm.kt\t${at(jvm, exemption)}\tIntentionallyBooleanParameter\tdeclaration",
            ).sorted(),
            others.map { it.joinToString("\t") }.sorted(),
        )
        // The position table's line breaks are escaped, so each diagnostic stays one line of 6 + 4 fields.
        assertEquals(listOf(10, 10), overloads.map { it.size })
        // Index 8 is the third of the four extra fields, and it must hold a backslash followed by
        // `n`.
        assertTrue(overloads.all { "\\n" in it[8] }, overloads.toString())
    }

    @Test
    fun `while exemptions are being added, none is reported as unexplained or redundant`() {
        val source = mapOf(
            "Exempt.kt" to """
                @file:JvmName("Exempt")
                package lib
                import kotlinx.library.watchdog.*

                @IntentionallyDataClass public data class Point(val x: Int)
                @IntentionallyDataClass(ExemptionReason.API_DESIGN) public class Size(public val w: Int)
                public fun pair(): @IntentionallyPairOrTriple Pair<Int, Int> = 1 to 2
            """.trimIndent(),
        )
        compile(source, listOf("updatingBackwardsCompatibilityExempts=true")).assertFound()
        compile(source).assertFound("EXEMPTION_WITHOUT_EXPLANATION@Exempt.kt:5", "EXEMPTION_WITHOUT_EXPLANATION@Exempt.kt:7")
    }

    @Test
    fun `a common source set checked elsewhere gets no checks, or only the JVM-only ones when platform-checked`() {
        // No @file:JvmName in common: TOP_LEVEL_API_WITHOUT_JVM_NAME is one of the JVM-only checks.
        val common = "package lib\n\npublic data class Point(val x: Int)\npublic fun scale(factor: Int = 1): Int = factor\n"
        val jvm = "@file:JvmName(\"Jvm\")\npackage lib\n\npublic data class Size(val w: Int)\n"
        // Marking common as checked elsewhere drops every common finding, so only `Size` in jvm.kt
        // remains.
        compileMultiplatform(common, jvm, listOf("sourceSetCheckedElsewhere=common")).assertFound("DATA_CLASS_PUBLIC_API@jvm.kt:4")
        compileMultiplatform(common, jvm, listOf("sourceSetCheckedElsewhere=common", "sourceSetWithPlatformChecks=common")).assertFound(
            "TOP_LEVEL_API_WITHOUT_JVM_NAME@common.kt:4", "DEFAULT_PARAMETERS_WITHOUT_JVM_OVERLOADS@common.kt:4",
            "DATA_CLASS_PUBLIC_API@jvm.kt:4",
        )
    }
}
