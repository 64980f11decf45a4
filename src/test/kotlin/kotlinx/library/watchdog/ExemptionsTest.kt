/*
 * Compiles small libraries and checks how the `@Intentionally…` annotations interact with the
 * checks they exempt. A library is either a single-platform set of files passed to compile, or a
 * common file plus a JVM file passed to compileMultiplatform. Each test writes its expected
 * findings as diagnostic@file:line, counted from the first line of the trimmed source, so moving a
 * line inside a source string shifts those expectations. The tests cover open `actual
 * typealias`es, exemptions whose reason and description explain nothing, exemptions no check
 * needs, and how an exemption on an `expect` declaration covers its `actual`.
 */
package kotlinx.library.watchdog

import java.io.File
import java.nio.file.Files
import kotlinx.library.watchdog.WatchdogCompiler.assertFound
import kotlinx.library.watchdog.WatchdogCompiler.compile
import kotlinx.library.watchdog.WatchdogCompiler.compileMultiplatform
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The `@Intentionally…` exemptions: open `actual typealias`es, explanations, redundancy, expect/actual pairs. */
class ExemptionsTest {
    @Test
    fun `an actual typealias to an open class of another module is reported`() {
        val result = compileMultiplatform(
            "@file:JvmName(\"Common\")\npackage lib\n\npublic expect class Open<E>()\npublic expect class Closed",
            "@file:JvmName(\"Jvm\")\npackage lib\n\npublic actual typealias Open<E> = java.util.ArrayList<E>\npublic actual typealias Closed = String",
        )
        result.assertFound("OPEN_API_WITHOUT_SUBCLASS_OPT_IN@jvm.kt:4")
        val message = result.named("OPEN_API_WITHOUT_SUBCLASS_OPT_IN").single().message
        assertTrue(message.startsWith("Users can subclass `Open` outside the library. The `actual typealias` expands to an open class"), message)
        // The message ends by pointing at the alias, not the expect class, as the place for the
        // exemption.
        assertTrue("apply `@IntentionallyOpen` to the type alias." in message, message)
    }

    @Test
    fun `an open typealias is exempt on either side, and left to an expect class that is open itself`() {
        // `OnAlias` is exempt on its actual side and `OnExpect` on its expect side. `SelfOpen`'s
        // expect class is declared open itself, so none of these three appears in the expected
        // findings.
        val result = compileMultiplatform(
            """
                @file:JvmName("Common")
                package lib
                import kotlinx.library.watchdog.*

                public expect class OnAlias<E>()
                @IntentionallyOpen(ExemptionReason.API_DESIGN)
                public expect class OnExpect<E>()
                public expect open class SelfOpen<E>()
                public expect class Closed
            """.trimIndent(),
            """
                @file:JvmName("Jvm")
                package lib
                import kotlinx.library.watchdog.*

                @IntentionallyOpen(ExemptionReason.API_DESIGN)
                public actual typealias OnAlias<E> = java.util.ArrayList<E>
                public actual typealias OnExpect<E> = java.util.ArrayList<E>
                public actual typealias SelfOpen<E> = java.util.ArrayList<E>
                @IntentionallyOpen(ExemptionReason.API_DESIGN)
                public actual typealias Closed = String
            """.trimIndent(),
        )
        result.assertFound("REDUNDANT_EXEMPTION@jvm.kt:9")
    }

    @Test
    fun `an exemption with reason OTHER and no description is reported on a declaration and on a type usage`() {
        // An annotation written with no arguments leaves the reason `OTHER` and the description
        // empty, as the messages asserted below state.
        val result = compile(
            mapOf(
                "Api.kt" to """
                    @file:JvmName("Api")
                    package lib
                    import kotlinx.library.watchdog.*

                    @IntentionallyDataClass
                    public data class Point(val x: Int)
                    public fun pair(): @IntentionallyPairOrTriple Pair<Int, Int> = 1 to 2
                    public typealias Pairs = @IntentionallyPairOrTriple Pair<Int, Int>
                """.trimIndent(),
                // A type alias's exemption is reported where the alias is declared, not where it is used.
                "Use.kt" to "@file:JvmName(\"Use\")\npackage lib\n\npublic fun pairs(): Pairs = 1 to 2",
            ),
        )
        result.assertFound("EXEMPTION_WITHOUT_EXPLANATION@Api.kt:5", "EXEMPTION_WITHOUT_EXPLANATION@Api.kt:7", "EXEMPTION_WITHOUT_EXPLANATION@Api.kt:8")
        // `Use.kt` returns `Pairs` from public API, yet no error may appear for it, because the
        // alias's own exemption covers that use.
        assertTrue("Use.kt: error" !in result.output, result.output)
        assertEquals(
            listOf(
                "The `@IntentionallyDataClass` exemption has the generic reason `OTHER` and an empty `description`.",
                "The `@IntentionallyPairOrTriple` exemption has the generic reason `OTHER` and an empty `description`.",
                "The `@IntentionallyPairOrTriple` exemption has the generic reason `OTHER` and an empty `description`.",
            ),
            result.named("EXEMPTION_WITHOUT_EXPLANATION").map { it.message.substringBefore(" Pass") },
        )
    }

    @Test
    fun `the three self-explanatory reasons or a description explain an exemption, a blank description does not`() {
        val result = compile(
            mapOf(
                "Api.kt" to """
                    @file:JvmName("Api")
                    package lib
                    import kotlinx.library.watchdog.*
                    import kotlinx.library.watchdog.ExemptionReason.*

                    @IntentionallyDataClass(FOR_BACKWARDS_COMPATIBILITY) public data class A(val x: Int)
                    @IntentionallyDataClass(API_DESIGN) public data class B(val x: Int)
                    @IntentionallyDataClass(FOR_DEPRECATION) public data class C(val x: Int)
                    @IntentionallyDataClass(description = "Kept for serialization.") public data class D(val x: Int)
                    @IntentionallyDataClass(OTHER, "  ") public data class E(val x: Int)
                    public fun f(@IntentionallyBooleanParameter(OTHER) flag: Boolean) {}
                    public fun g(): List<@IntentionallyPairOrTriple Pair<Int, Int>> = TODO()
                """.trimIndent(),
            ),
        )
        result.assertFound(
            "EXEMPTION_WITHOUT_EXPLANATION@Api.kt:10", "EXEMPTION_WITHOUT_EXPLANATION@Api.kt:11", "EXEMPTION_WITHOUT_EXPLANATION@Api.kt:12",
        )
    }

    @Test
    fun `an exemption no check needs is reported on a declaration, type usage, file, or class and its members`() {
        val result = compile(
            mapOf(
                "Api.kt" to """
                    @file:JvmName("Api")
                    @file:IntentionallyDefaultFacadeName(ExemptionReason.API_DESIGN)
                    package lib
                    import kotlinx.library.watchdog.*

                    @IntentionallyDataClass(ExemptionReason.API_DESIGN)
                    public class Plain(public val x: Int)
                    public fun count(): @IntentionallyPairOrTriple(ExemptionReason.API_DESIGN) Int = 1
                    @IntentionallyNonTransitiveDependency(ExemptionReason.API_DESIGN)
                    public class Holder { public fun get(): Int = 1 }
                """.trimIndent(),
            ),
            listOf("compileDependencyPath=none.jar"),
        )
        result.assertFound(
            "REDUNDANT_EXEMPTION@Api.kt:2", "REDUNDANT_EXEMPTION@Api.kt:6", "REDUNDANT_EXEMPTION@Api.kt:8", "REDUNDANT_EXEMPTION@Api.kt:9",
        )
        assertEquals(listOf("file", "declaration", "type usage", "class and its members"), result.redundantKinds())
        // A redundant exemption is a warning whatever it is attached to.
        assertEquals(setOf("warning"), result.named("REDUNDANT_EXEMPTION").mapTo(HashSet()) { it.severity })
    }

    @Test
    fun `an exemption is redundant unless ignoring it and what it covers makes its check report`() {
        val result = compile(
            mapOf(
                "Api.kt" to """
                    @file:JvmName("Api")
                    package lib
                    import kotlinx.library.watchdog.*
                    import kotlinx.library.watchdog.ExemptionReason.API_DESIGN

                    @IntentionallyBooleanParameter(API_DESIGN) public fun onFunction(flag: Boolean) {}
                    public fun onParameter(@IntentionallyBooleanParameter(API_DESIGN) flag: Boolean) {}
                    public fun onType(): @IntentionallyPairOrTriple(API_DESIGN) Pair<Int, Int> = 1 to 2
                    public fun unneeded(@IntentionallyBooleanParameter(API_DESIGN) count: Int) {}
                    @IntentionallyPairOrTriple(API_DESIGN)
                    public fun covered(): @IntentionallyPairOrTriple(API_DESIGN) Pair<Int, Int> = 1 to 2
                    @IntentionallyNullableBoolean(API_DESIGN) public fun switchedOff(): Boolean? = null
                    @IntentionallyExhaustive(API_DESIGN) public enum class Unread { A }
                    /** Doc. */
                    @IntentionallyUndocumented(API_DESIGN) public fun documented() {}
                    public fun nested(): Pair<Int, @IntentionallyPairOrTriple(API_DESIGN) Triple<Int, Int, Int>> = TODO()
                    public typealias Pairs = @IntentionallyPairOrTriple(API_DESIGN) Pair<Int, Int>
                    public fun pairs(): Pairs = 1 to 2
                    internal fun hiddenPairs(): Pairs = 1 to 2
                """.trimIndent(),
            ),
            listOf("diagnosticSeverity=NULLABLE_BOOLEAN_PUBLIC_API=NONE"),
            listOf("-Xexplicit-api=strict", "-Xreport-all-warnings"),
        )
        // Line 16 needs its exemption for the Triple beside the reported Pair, line 17 for the alias's uses.
        result.assertFound(
            "REDUNDANT_EXEMPTION@Api.kt:9", "REDUNDANT_EXEMPTION@Api.kt:11", "REDUNDANT_EXEMPTION@Api.kt:12", "REDUNDANT_EXEMPTION@Api.kt:15",
            "PAIR_OR_TRIPLE_PUBLIC_API@Api.kt:16",
        )
        assertEquals(listOf("parameter", "type usage", "declaration", "declaration"), result.redundantKinds())
    }

    @Test
    fun `an exemption on the expect side covers the actual, and a redundant copy on the actual is recorded`() {
        // A fresh temporary directory holds the diagnostics file, so the records read back come
        // only from this compile.
        val output = File(Files.createTempDirectory("diagnostics").toFile(), "diagnostics.tsv")
        val jvm = """
            @file:JvmName("Jvm")
            package lib
            import kotlinx.library.watchdog.*

            public actual fun pair(): Pair<Int, Int> = 1 to 2
            @IntentionallyPairOrTriple(ExemptionReason.API_DESIGN)
            public actual fun count(): Int = 1
            public actual fun pairs(p: Pair<Int, Int>) {}
        """.trimIndent()
        // `pair`'s actual has no exemption and relies on the expect side. `count` returns `Int`,
        // so its exemptions on both sides are unneeded. `pairs`'s parameter exemption exists only
        // on the expect side.
        val result = compileMultiplatform(
            """
                @file:JvmName("Common")
                package lib
                import kotlinx.library.watchdog.*

                @IntentionallyPairOrTriple(ExemptionReason.API_DESIGN)
                public expect fun pair(): Pair<Int, Int>
                @IntentionallyPairOrTriple(ExemptionReason.API_DESIGN)
                public expect fun count(): Int
                public expect fun pairs(@IntentionallyPairOrTriple(ExemptionReason.API_DESIGN) p: Pair<Int, Int>)
            """.trimIndent(),
            jvm,
            listOf("diagnosticsOutputFile=${output.path}"),
        )
        result.assertFound("REDUNDANT_EXEMPTION@common.kt:7")
        // The actual-side copy appears only in the file, as a tab-separated `REDUNDANT_COPY`
        // record.
        val copy = output.readLines().single { it.startsWith("REDUNDANT_COPY\t") }.split('\t')
        // The range spans the annotation text exactly. In the trimmed jvm text it starts at offset
        // 118 and ends at the newline at 172, 54 characters later.
        val start = jvm.indexOf("@IntentionallyPairOrTriple")
        val end = jvm.indexOf("\npublic actual fun count")
        // Field 1 is a full path, so only its file name is compared. The rest are start and end
        // twice, the annotation's simple name and the kind.
        assertEquals(listOf("jvm.kt", "$start", "$end", "$start", "$end", "IntentionallyPairOrTriple", "declaration"), listOf(File(copy[1]).name) + copy.drop(2))
    }

    @Test
    fun `an expect exemption its expect-side check needs is kept, an unneeded one reported, a needed one's actual copy not`() {
        // `flagged` has a Boolean parameter, so its exemption is needed; `counted` takes an `Int`,
        // so its exemption is not. `pair`'s expect exemption is needed, and its copy on the actual
        // goes unreported.
        val result = compileMultiplatform(
            """
                @file:JvmName("Common")
                package lib
                import kotlinx.library.watchdog.*

                @IntentionallyBooleanParameter(ExemptionReason.API_DESIGN)
                public expect fun flagged(flag: Boolean)
                @IntentionallyBooleanParameter(ExemptionReason.API_DESIGN)
                public expect fun counted(count: Int)
                @IntentionallyPairOrTriple(ExemptionReason.API_DESIGN)
                public expect fun pair(): Pair<Int, Int>
            """.trimIndent(),
            """
                @file:JvmName("Jvm")
                package lib
                import kotlinx.library.watchdog.*

                public actual fun flagged(flag: Boolean) {}
                public actual fun counted(count: Int) {}
                @IntentionallyPairOrTriple(ExemptionReason.API_DESIGN)
                public actual fun pair(): Pair<Int, Int> = 1 to 2
            """.trimIndent(),
        )
        result.assertFound("REDUNDANT_EXEMPTION@common.kt:7")
    }
}
