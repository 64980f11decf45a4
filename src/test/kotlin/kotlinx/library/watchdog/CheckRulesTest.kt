/*
 * Compiles small Kotlin sources with the Watchdog checks active and asserts which diagnostics
 * appear, written as NAME@File:line, and what their first sentences say. Most tests go through
 * lib, which trims one text into Lib.kt and compiles it in strict explicit API mode unless other
 * arguments are given. Lib.kt:1 is always the line with `@file:JvmName`, the package and an
 * optional import, so declarations start at Lib.kt:2. A file without that annotation would also
 * draw TOP_LEVEL_API_WITHOUT_JVM_NAME, as the facade tests show. options carries plugin options,
 * and arguments carries compiler flags.
 */
package kotlinx.library.watchdog

import kotlinx.library.watchdog.WatchdogCompiler.assertFound
import kotlinx.library.watchdog.WatchdogCompiler.compile
import org.jetbrains.kotlin.cli.common.ExitCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The signature, overload, JVM interop and DSL marker checks: one test a job, then the rules under them. */
class CheckRulesTest {
    /**
     * The default compiler arguments for lib; the first test shows that this mode turns the checks
     * on.
     */
    private val strict = listOf("-Xexplicit-api=strict")
    /**
     * Sets DEFAULT_PARAMETERS_WITHOUT_JVM_OVERLOADS to NONE. The functions in the
     * optional-parameter tests have default values and would otherwise draw that diagnostic too.
     */
    private val noJvmOverloads = listOf("diagnosticSeverity=DEFAULT_PARAMETERS_WITHOUT_JVM_OVERLOADS=NONE")

    /** Compiles [text] as `Lib.kt`; its first line holds the file annotations, package and import. */
    private fun lib(text: String, options: List<String> = emptyList(), arguments: List<String> = strict) =
        compile(mapOf("Lib.kt" to text.trimIndent()), options, arguments)

    /**
     * Keeps each message of the named diagnostic only up to the first ". ", so assertions compare
     * the opening sentence and ignore the advice that follows.
     */
    private fun WatchdogCompiler.Result.messages(name: String) = named(name).map { it.message.substringBefore(". ") }

    @Test
    fun `checks run in explicit API mode, or without it when the option says so`() {
        // The function has no visibility modifier, so this source compiles only while explicit API
        // mode is off; the third run adds `public` before using warning mode.
        val source = """
            @file:JvmName("Lib") package lib
            fun show(visible: Boolean) {}
        """
        // With no compiler arguments, explicit API mode is off.
        val off = lib(source, arguments = emptyList())
        // The compiler output serves as the failure message, so a broken compilation shows its
        // errors.
        assertEquals(ExitCode.OK, off.exitCode, off.output)
        // No expected entries: with the mode off and no option, the check stays silent.
        off.assertFound()
        // The requireExplicitApi=false plugin option lets the checks run without explicit API
        // mode.
        lib(source, listOf("requireExplicitApi=false"), emptyList()).assertFound("BOOLEAN_PARAMETER_PUBLIC_API@Lib.kt:2")
        // Warning mode turns the checks on just as strict mode does.
        lib(source.replace("fun", "public fun"), arguments = listOf("-Xexplicit-api=warning"))
            .assertFound("BOOLEAN_PARAMETER_PUBLIC_API@Lib.kt:2")
    }

    @Test
    fun `a Boolean parameter is reported, not on an override or an exempted function or parameter`() {
        // This source covers a plain function, an abstract member, an override, and exemptions on
        // a function and on a parameter.
        val result = lib("""
            @file:JvmName("Lib") package lib; import kotlinx.library.watchdog.*
            public fun show(visible: Boolean) {}
            public abstract class Base { public abstract fun show(visible: Boolean) }
            public class Impl : Base() { override fun show(visible: Boolean) {} }
            @IntentionallyBooleanParameter(ExemptionReason.API_DESIGN) public fun hide(animated: Boolean) {}
            public fun toggle(@IntentionallyBooleanParameter(ExemptionReason.API_DESIGN) on: Boolean) {}
        """)
        // Lib.kt:3 is Base's abstract function, which is not an override and is reported like
        // show. Impl's override, the exempt hide and the exempt parameter of toggle are not
        // reported.
        result.assertFound("BOOLEAN_PARAMETER_PUBLIC_API@Lib.kt:2", "BOOLEAN_PARAMETER_PUBLIC_API@Lib.kt:3")
        // The first report belongs to show; the message names the function, the `Boolean` type and
        // the parameter.
        assertEquals("The function `show` takes the `Boolean` parameter `visible`, and a bare `true` or `false` at the call site is ambiguous",
            result.messages("BOOLEAN_PARAMETER_PUBLIC_API").first())
    }

    @Test
    fun `Boolean parameters behind aliases, varargs and context parameters are reported, factories and hidden API not`() {
        // Each function has a Boolean parameter in a different form. The report for d sits at
        // Lib.kt:7, the line of the parameter `enabled`, not at the line where d starts. The
        // function Mode, named like its class, is not reported, and neither is internal e.
        lib("""
            @file:JvmName("Lib") package lib
            public typealias Flag = Boolean
            public fun a(flag: Flag) {}
            public fun b(vararg flags: Boolean) {}
            context(strict: Boolean) public fun c() {}
            public fun d(count: Int,
                enabled: Boolean) {}
            public class Mode
            public fun Mode(strict: Boolean): Mode = Mode()
            internal fun e(flag: Boolean) {}
        """).assertFound(
            "BOOLEAN_PARAMETER_PUBLIC_API@Lib.kt:3", "BOOLEAN_PARAMETER_PUBLIC_API@Lib.kt:4",
            "BOOLEAN_PARAMETER_PUBLIC_API@Lib.kt:5", "BOOLEAN_PARAMETER_PUBLIC_API@Lib.kt:7",
        )
    }

    @Test
    fun `a nullable Boolean in a public signature is reported`() {
        // The source pairs a function returning a nullable Boolean with one returning Int.
        val result = lib("""
            @file:JvmName("Lib") package lib
            public fun isReady(): Boolean? = null
            public fun count(): Int = 0
        """)
        // count returns a non-nullable type and draws nothing.
        result.assertFound("NULLABLE_BOOLEAN_PUBLIC_API@Lib.kt:2")
        assertEquals("The function `isReady` exposes a nullable `Boolean`, which has three states but names only two",
            result.messages("NULLABLE_BOOLEAN_PUBLIC_API").single())
    }

    @Test
    fun `a Pair or Triple in a public signature is reported with its components`() {
        // The return type Pair<Int, Int> is the only violating type here.
        val result = lib("""
            @file:JvmName("Lib") package lib
            public fun bounds(): Pair<Int, Int> = 0 to 1
        """)
        result.assertFound("PAIR_OR_TRIPLE_PUBLIC_API@Lib.kt:2")
        // The message lists both Pair components by name.
        assertEquals("The function `bounds` exposes the tuple type `Pair`, whose components `first` and `second` don't have any domain meaning",
            result.messages("PAIR_OR_TRIPLE_PUBLIC_API").single())
    }

    @Test
    fun `exposed types are reported once per position, in parameters, return types, receivers and properties`() {
        // Covers constructor properties, constructor parameters, an extension receiver, nested
        // type arguments, a top-level property and a class whose properties are hidden.
        val result = lib("""
            @file:JvmName("Lib") package lib
            public class Box(public val ready: Boolean?, size: Pair<Int, Int>)
            public fun Triple<Int, Int, Int>.sum(): Int = first
            public fun split(): Map<Pair<Int, Int>, List<Pair<Int, Boolean?>>> = emptyMap()
            public val flag: Boolean? get() = null
            public class Hidden(private val ready: Boolean?, internal val size: Pair<Int, Int>)
        """)
        // Hidden's properties are private and internal, so they are not checked as properties. Its
        // constructor checks those parameters instead, which gives the two reports at Lib.kt:6.
        result.assertFound(
            "NULLABLE_BOOLEAN_PUBLIC_API@Lib.kt:2", "PAIR_OR_TRIPLE_PUBLIC_API@Lib.kt:2", "PAIR_OR_TRIPLE_PUBLIC_API@Lib.kt:3",
            "NULLABLE_BOOLEAN_PUBLIC_API@Lib.kt:4", "PAIR_OR_TRIPLE_PUBLIC_API@Lib.kt:4", "NULLABLE_BOOLEAN_PUBLIC_API@Lib.kt:5",
            "NULLABLE_BOOLEAN_PUBLIC_API@Lib.kt:6", "PAIR_OR_TRIPLE_PUBLIC_API@Lib.kt:6",
        )
        // Box's `ready` is reported with kind property, because a primary-constructor property is
        // reported on its parameter. Hidden's `ready` is reported with kind parameter, because its
        // property is not checked.
        assertEquals(listOf("The property `ready` exposes a nullable `Boolean`, which has three states but names only two",
            "The function `split` exposes a nullable `Boolean`, which has three states but names only two",
            "The property `flag` exposes a nullable `Boolean`, which has three states but names only two",
            "The parameter `ready` exposes a nullable `Boolean`, which has three states but names only two"),
            result.messages("NULLABLE_BOOLEAN_PUBLIC_API"))
        // split's type contains Pair twice but is reported once, because one type position
        // collects its violations into a set first. sum's receiver is reported with kind "function
        // receiver", and its Triple message names three components.
        assertEquals(listOf("The parameter `size` exposes the tuple type `Pair`, whose components `first` and `second` don't have any domain meaning",
            "The function receiver `sum` exposes the tuple type `Triple`, whose components `first`, `second`, and `third` don't have any domain meaning",
            "The function `split` exposes the tuple type `Pair`, whose components `first` and `second` don't have any domain meaning",
            "The parameter `size` exposes the tuple type `Pair`, whose components `first` and `second` don't have any domain meaning"),
            result.messages("PAIR_OR_TRIPLE_PUBLIC_API"))
    }

    @Test
    fun `an exposed type is exempt on the declaration, the parameter or the type usage, and unchecked on overrides and hidden API`() {
        // Expected reports are the second parameter q of b and the abstract next of the interface
        // Source. The exemptions on function a, on parameter p, on the type argument of c and on
        // Box's property parameter each suppress the report. Impl's override, internal d and
        // private e are unchecked. Kept's private property moves the check to its constructor
        // parameter, where the same annotation exempts it.
        lib("""
            @file:JvmName("Lib") package lib; import kotlinx.library.watchdog.*
            @IntentionallyPairOrTriple(ExemptionReason.API_DESIGN) public fun a(): Pair<Int, Int> = 0 to 1
            public fun b(@IntentionallyPairOrTriple(ExemptionReason.API_DESIGN) p: Pair<Int, Int>,
                q: Pair<Int, Int>) {}
            public fun c(): List<@IntentionallyPairOrTriple(ExemptionReason.API_DESIGN) Pair<Int, Int>> = emptyList()
            public class Box(@IntentionallyNullableBoolean(ExemptionReason.API_DESIGN) public val ready: Boolean?)
            public interface Source { public fun next(): Pair<Int, Int> }
            public class Impl : Source { override fun next(): Pair<Int, Int> = 0 to 1 }
            internal fun d(): Pair<Int, Int> = 0 to 1
            private fun e(p: Boolean?) {}
            public class Kept(@IntentionallyNullableBoolean(ExemptionReason.API_DESIGN) private val ready: Boolean?)
        """, arguments = strict + "-Xreport-all-warnings").assertFound("PAIR_OR_TRIPLE_PUBLIC_API@Lib.kt:4", "PAIR_OR_TRIPLE_PUBLIC_API@Lib.kt:7")
    }

    @Test
    fun `a required parameter after an optional one is reported, a trailing lambda is not`() {
        // height has no default and follows width; the last parameter of repeat is a function
        // type.
        val result = lib("""
            @file:JvmName("Lib") package lib
            public fun draw(width: Int = 1, height: Int) {}
            public fun repeat(times: Int = 1, block: () -> Unit) {}
        """, noJvmOverloads)
        // repeat is not reported, because its required parameter is a last, function-typed one.
        result.assertFound("REQUIRED_PARAMETER_AFTER_OPTIONAL@Lib.kt:2")
        assertEquals("The parameter `height` of `draw` is required but declared after an optional parameter",
            result.messages("REQUIRED_PARAMETER_AFTER_OPTIONAL").single())
    }

    @Test
    fun `only a last function-like parameter counts as a trailing lambda, and a vararg as optional`() {
        // Tests which parameters count as a trailing lambda or as optional.
        val result = lib("""
            @file:JvmName("Lib") package lib; import kotlinx.library.watchdog.*
            public fun a(times: Int = 1,
                block: () -> Unit,
                tag: String) {}
            public fun b(vararg names: String, separator: String) {}
            public fun <F : () -> Unit> c(times: Int = 1, block: F) {}
            public fun d(times: Int = 1, task: Runnable) {}
            public class Shape(public val width: Int = 1, public val height: Int)
            @IntentionallyRequiredParameterAfterOptional(ExemptionReason.API_DESIGN) public fun e(x: Int = 1, y: Int) {}
            internal fun f(x: Int = 1, y: Int) {}
        """, noJvmOverloads)
        // In a, block is not last and tag is required, so both lines are reported. b's vararg
        // counts as optional, so separator is reported. c, whose last parameter type has a
        // function-type bound, and d, whose last parameter is a Runnable, are not reported. The
        // Shape constructor is reported, while exempt e and internal f are not.
        result.assertFound(
            "REQUIRED_PARAMETER_AFTER_OPTIONAL@Lib.kt:3", "REQUIRED_PARAMETER_AFTER_OPTIONAL@Lib.kt:4",
            "REQUIRED_PARAMETER_AFTER_OPTIONAL@Lib.kt:5", "REQUIRED_PARAMETER_AFTER_OPTIONAL@Lib.kt:8",
        )
        // The last report is Shape's. Its full message continues past the first sentence with
        // advice, and for a constructor it points the annotation at the constructor.
        assertTrue(result.named("REQUIRED_PARAMETER_AFTER_OPTIONAL").last().message.contains(
            "`height` of `Shape` is required but declared after an optional parameter. Move it in front of the optional parameters.\n\n" +
                "If this is intended, apply `@IntentionallyRequiredParameterAfterOptional` to the constructor."))
    }

    @Test
    fun `overloads with shared parameters in other positions are reported with the position table`() {
        // x and y swap positions between the overloads, and z appears in the second one only.
        val result = lib("""
            @file:JvmName("Lib") package lib
            public fun place(x: Int, y: Int) {}
            public fun place(y: Int, x: Int, z: Int) {}
        """)
        // Each overload is reported, with the other as its counterpart.
        result.assertFound("INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS@Lib.kt:2", "INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS@Lib.kt:3")
        // Positions are ordinals. Only parameters shared by both overloads and placed differently
        // get a row, so z has none.
        assertTrue(result.named("INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS").first().message.startsWith(
            """
            Shared parameters have different positions in these overloads:

                This overload:  place(x: Int, y: Int)
                Other overload: place(y: Int, x: Int, z: Int)

            Shared parameters with different positions:

                Parameter | This overload | Other overload
                x         | 1st           | 2nd
                y         | 2nd           | 1st
            """.trimIndent()))
    }

    @Test
    fun `the position table numbers several overloads and shows absent and last positions`() {
        // Three move overloads and two fetch overloads, in which done is the last parameter only
        // in the first fetch.
        val result = lib("""
            @file:JvmName("Lib") package lib
            public fun move(x: Int, y: Int) {}
            public fun move(y: Int, x: Int, speed: Int) {}
            public fun move(speed: Int, x: Int, y: Int, tag: String) {}
            public fun fetch(id: Int, done: () -> Unit) {}
            public fun fetch(done: () -> Unit, id: Int, retries: Int) {}
        """)
        // Every overload in both groups is reported.
        result.assertFound(
            "INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS@Lib.kt:2", "INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS@Lib.kt:3",
            "INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS@Lib.kt:4", "INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS@Lib.kt:5",
            "INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS@Lib.kt:6",
        )
        // The four components are the first four reports in declaration order: the three for move,
        // then the first fetch.
        val (_, second, _, fetch) = result.named("INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS").map { it.message }
        // Seen from the second move, the other overloads are numbered in source order. speed is
        // absent from Overload 1. tag exists in one overload only and has no row.
        assertTrue(second.contains(
            """
                This overload:  move(y: Int, x: Int, speed: Int)
                Overload 1:     move(x: Int, y: Int)
                Overload 2:     move(speed: Int, x: Int, y: Int, tag: String)

            Shared parameters with different positions:

                Parameter | This overload | Overload 1 | Overload 2
                y         | 1st           | 2nd        | 3rd
                x         | 2nd           | 1st        | 2nd
                speed     | 3rd           | absent     | 1st
            """.trimIndent()), second)
        // done is last in this fetch, so its position reads "last" rather than 2nd. Rows are
        // indented by four spaces.
        assertTrue(fetch.contains("    id        | 1st           | 2nd\n    done      | last          | 1st\n"), fetch)
    }

    @Test
    fun `trailing lambdas, constructors, members, extensions and exempted overloads in the order check`() {
        // Mixes trailing lambdas, a primary with a secondary constructor, a member with an
        // extension, an exempt overload, an internal overload and an inherited member.
        val result = lib("""
            @file:JvmName("Lib") package lib; import kotlinx.library.watchdog.*
            public fun send(to: String, body: String, done: () -> Unit) {}
            public fun send(to: String, done: () -> Unit) {}
            public class Grid(public val rows: Int, public val cols: Int) {
                public constructor(cols: Int, rows: Int, fill: Char) : this(rows, cols)
                public fun at(row: Int, col: Int): Int = 0
            }
            public fun Grid.at(col: Int, row: Int, default: Int): Int = 0
            public fun put(key: String, value: String) {}
            @IntentionallyInconsistentParameterOrder(ExemptionReason.API_DESIGN) public fun put(value: String, key: String, tag: Int) {}
            public fun mix(a: Int, b: Int) {}
            internal fun mix(b: Int, a: Int, c: Int) {}
            public open class Shape<T> { public fun scale(x: T, y: Int) {} }
            public class Square : Shape<Int>() { public fun scale(y: Int, x: Int, z: Int) {} }
        """)
        // The send overloads both end with done and are not reported. Both Grid constructors and
        // the extension Grid.at are reported, but the member at is not. The exemption on one put
        // leaves neither put reported. Internal mix is not compared. Square's scale is reported
        // against the one it inherits, while Shape's own scale is not.
        result.assertFound(
            "INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS@Lib.kt:4", "INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS@Lib.kt:5",
            "INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS@Lib.kt:8", "INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS@Lib.kt:14",
        )
        // The first report is for Grid's primary constructor.
        val grid = result.named("INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS").first().message
        // The constructor's signature is shown with its class name, and the advice names the
        // constructor.
        assertTrue("This overload:  Grid(rows: Int, cols: Int)" in grid && "Order` to the constructor." in grid, grid)
    }

    @Test
    fun `a public function or constructor with defaults and no JvmOverloads is reported`() {
        // connect and the Server constructor have defaults and no @JvmOverloads; open has the
        // annotation.
        val result = lib("""
            @file:JvmName("Lib") package lib
            public fun connect(host: String, port: Int = 80) {}
            @JvmOverloads public fun open(path: String, mode: Int = 0) {}
            public class Server(public val port: Int = 80)
        """)
        // The report on the constructor sits at its class line, Lib.kt:4.
        result.assertFound("DEFAULT_PARAMETERS_WITHOUT_JVM_OVERLOADS@Lib.kt:2", "DEFAULT_PARAMETERS_WITHOUT_JVM_OVERLOADS@Lib.kt:4")
        assertEquals(listOf("The function `connect` declares default parameter values, but Java callers have to pass every argument",
            "The constructor `Server` declares default parameter values, but Java callers have to pass every argument"),
            result.messages("DEFAULT_PARAMETERS_WITHOUT_JVM_OVERLOADS"))
    }

    @Test
    fun `defaults need no JvmOverloads where Java cannot use them or they are exempted or hidden`() {
        // Only the public constructor of the abstract class Base, at Lib.kt:6, is expected.
        // Annotation parameters, interface and abstract members, value-class members, suspend and
        // @JvmSynthetic functions, exempt declarations, internal API and the sealed class
        // constructor are expected to stay silent.
        lib("""
            @file:JvmName("Lib") package lib; import kotlinx.library.watchdog.*
            public annotation class Tag(val level: Int = 0)
            public interface Api { public fun call(times: Int = 1) {} }
            public abstract class Base {
                public abstract fun run(times: Int = 1)
                public constructor(size: Int = 0)
            }
            @JvmInline public value class Id(public val raw: Int) { public fun plus(other: Int = 1): Id = this }
            public suspend fun load(retries: Int = 1) {}
            @JvmSynthetic public fun quiet(times: Int = 1) {}
            @IntentionallyWithoutJvmOverloads(ExemptionReason.API_DESIGN) public fun legacy(times: Int = 1) {}
            public class Sized @IntentionallyWithoutJvmOverloads(ExemptionReason.API_DESIGN) constructor(public val size: Int = 0)
            internal fun hidden(times: Int = 1) {}
            public sealed class Shape(public val sides: Int = 0)
        """).assertFound("DEFAULT_PARAMETERS_WITHOUT_JVM_OVERLOADS@Lib.kt:6")
    }

    @Test
    fun `a file of public top-level API without a JvmName is reported`() {
        // Compiled without lib, so the file carries no JvmName.
        val result = compile(mapOf("Util.kt" to "package lib\npublic fun helper(): Int = 1\n"))
        // The report sits at the first public top-level declaration, helper.
        result.assertFound("TOP_LEVEL_API_WITHOUT_JVM_NAME@Util.kt:2")
        // The facade class name comes from the file name: Util.kt gives UtilKt.
        assertEquals("The facade class `UtilKt` holds this file's Java-visible top-level functions",
            result.messages("TOP_LEVEL_API_WITHOUT_JVM_NAME").single())
    }

    @Test
    fun `the facade check names the kinds, skips named, exempted and Java-invisible files`() {
        // Named.kt has a JvmName and Exempt.kt is exempt. Mixed.kt starts with an internal
        // function and continues with public API. Props.kt has properties only. Hidden.kt has only
        // private, @JvmSynthetic and class declarations.
        val result = compile(mapOf(
            "Named.kt" to "@file:JvmName(\"Named\") package lib\npublic fun a() {}\n",
            "Exempt.kt" to "@file:IntentionallyDefaultFacadeName(ExemptionReason.API_DESIGN) package lib\n" +
                "import kotlinx.library.watchdog.*\npublic fun b() {}\n",
            "Mixed.kt" to "package lib\ninternal fun c() {}\npublic val count: Int = 0\npublic fun d() {}\n",
            "Props.kt" to "package lib\npublic val name: String = \"\"\n",
            "Hidden.kt" to "package lib\nprivate fun e() {}\n@JvmSynthetic public fun f() {}\npublic class C\n",
        ))
        // Mixed.kt is reported at its first public top-level declaration, the property count, not
        // at the internal c.
        result.assertFound("TOP_LEVEL_API_WITHOUT_JVM_NAME@Mixed.kt:3", "TOP_LEVEL_API_WITHOUT_JVM_NAME@Props.kt:2")
        // Sorted so the assertion does not depend on which file is reported first; the message
        // names only the kinds present in each file.
        assertEquals(listOf("The facade class `MixedKt` holds this file's Java-visible top-level functions and properties",
            "The facade class `PropsKt` holds this file's Java-visible top-level properties"),
            result.messages("TOP_LEVEL_API_WITHOUT_JVM_NAME").sorted())
    }

    @Test
    fun `a DSL marker with a no-op target or without targets is reported`() {
        // HtmlDsl lists targets, one of them FUNCTION; CssDsl has no @Target.
        val result = lib("""
            @file:JvmName("Lib") package lib
            @DslMarker @Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION) public annotation class HtmlDsl
            @DslMarker public annotation class CssDsl
        """)
        // The two cases are reported under two different diagnostics.
        result.assertFound("DSL_MARKER_NOOP_TARGET@Lib.kt:2", "DSL_MARKER_WITHOUT_EXPLICIT_TARGETS@Lib.kt:3")
        // The message names the no-op target itself.
        assertEquals("The DSL marker `HtmlDsl` declares the `FUNCTION` annotation target",
            result.messages("DSL_MARKER_NOOP_TARGET").single())
    }

    @Test
    fun `each no-op DSL marker target is reported, effective targets, exempted and plain annotations not`() {
        // Good lists only effective targets. Bad is reported once for each no-op target, on that
        // target's own line: PROPERTY and CONSTRUCTOR, while TYPE between them is fine. An empty
        // @Target counts as having no explicit targets. Old is exempt, and Plain is not a DSL
        // marker.
        lib("""
            @file:JvmName("Lib") package lib; import kotlinx.library.watchdog.*
            @DslMarker @Target(AnnotationTarget.CLASS, AnnotationTarget.ANNOTATION_CLASS, AnnotationTarget.TYPE, AnnotationTarget.TYPEALIAS)
            public annotation class Good
            @DslMarker @Target(AnnotationTarget.PROPERTY,
                AnnotationTarget.TYPE,
                AnnotationTarget.CONSTRUCTOR)
            public annotation class Bad
            @DslMarker @Target public annotation class Empty
            @IntentionallyWrongDslMarkerTargetsForBackwardsCompatibility(ExemptionReason.FOR_BACKWARDS_COMPATIBILITY)
            @DslMarker public annotation class Old
            @Target(AnnotationTarget.FUNCTION) public annotation class Plain
        """).assertFound("DSL_MARKER_NOOP_TARGET@Lib.kt:4", "DSL_MARKER_NOOP_TARGET@Lib.kt:6", "DSL_MARKER_WITHOUT_EXPLICIT_TARGETS@Lib.kt:8")
    }
}
