/*
 * Tests that the plugin, run in-process through WatchdogCompiler, reports three things: public
 * signatures that expose types from non-transitive dependencies, signatures that expose internal
 * API, and public declarations without KDoc. Each test writes source text and passes plugin
 * options as `name=value` strings. Some tests also build dependency jars first, with kotlinJar or
 * javac. `assertFound` compares the exact set of `NAME@file:line` results and leaves
 * undocumented-API warnings out. Those warnings are checked separately through the undocumented
 * helper. Expected line numbers count lines of the source text after `trimIndent`.
 */
package kotlinx.library.watchdog

import java.io.File
import java.nio.file.Files
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import javax.tools.ToolProvider
import kotlinx.library.watchdog.WatchdogCompiler.Result
import kotlinx.library.watchdog.WatchdogCompiler.assertFound
import kotlinx.library.watchdog.WatchdogCompiler.compile
import kotlinx.library.watchdog.WatchdogCompiler.compileMultiplatform
import org.jetbrains.kotlin.cli.common.ExitCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The types a public signature exposes (non-transitive dependencies, internal API) and its documentation. */
class SignatureTypesTest {
    @Test
    fun `a type of a compile-only dependency is reported with the exemption snippet, a transitive one is not`() {
        // Both jars are compile dependencies, but `shared` is also listed as transitive, so only
        // the parameter's `hidden.Hidden` should be reported.
        val hidden = kotlinJar("hidden", "package hidden\nclass Hidden")
        val shared = kotlinJar("shared", "package shared\nclass Shared")
        // The `dependencyDeclaration` option ties the hidden jar to a configuration and
        // coordinates, and the message's snippet echoes them back.
        val result = compile(
            mapOf("Api.kt" to "@file:JvmName(\"Api\")\npackage lib\n\npublic fun convert(value: hidden.Hidden): shared.Shared = TODO()"),
            listOf(
                // Paths are compared normalized.
                "compileDependencyPath=$hidden", "compileDependencyPath=$shared", "transitiveDependencyPath=${File(shared).parent}/./shared.jar",
                "dependencyDeclaration=$hidden=jvmMain.implementation=\"org.example:hidden:1.0\"",
            ),
            classpath = listOf(hidden, shared),
        )
        result.assertFound("PUBLIC_TYPE_FROM_NON_TRANSITIVE_DEPENDENCY@Api.kt:4")
        val message = result.named("PUBLIC_TYPE_FROM_NON_TRANSITIVE_DEPENDENCY").single().message
        assertTrue(message.startsWith("The parameter `value` publicly exposes `hidden.Hidden`, but the dependency"), message)
        // The expected snippet keeps the original declaration and adds
        // `apiWatchdogExemptNonTransitive` with the same coordinates inside one block.
        assertTrue(
            "{\n        jvmMain.implementation(\"org.example:hidden:1.0\")\n" +
                "        apiWatchdogExemptNonTransitive(\"org.example:hidden:1.0\")\n    }" in message,
            message,
        )
    }

    @Test
    fun `non-transitive types are exempt on the declaration, parameter, type usage or enclosing class`() {
        val hidden = kotlinJar("hidden", "package hidden\nclass Hidden")
        // javac compiles a plain Java class into a jar, so one dependency carries a Java type
        // instead of a Kotlin one.
        val java = File(Files.createTempDirectory("java").toFile(), "J.java").apply { writeText("package j; public class J {}") }
        val classes = File(java.parentFile, "classes")
        // A zero exit code from javac means `j/J.class` now exists under `classes` and can be
        // copied into the jar.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.path, java.path))
        val javaJar = File(java.parentFile, "j.jar")
        JarOutputStream(javaJar.outputStream()).use { jar ->
            jar.putNextEntry(JarEntry("j/J.class"))
            jar.write(File(classes, "j/J.class").readBytes())
        }
        val result = compile(
            mapOf(
                "Api.kt" to """
                    @file:JvmName("Api")
                    package lib
                    import kotlinx.library.watchdog.*

                    public fun fromJava(): j.J = TODO()
                    public fun nested(): Map<String, List<hidden.Hidden>> = TODO()
                    @IntentionallyNonTransitiveDependency(ExemptionReason.API_DESIGN)
                    public fun declaration(): hidden.Hidden = TODO()
                    public fun parameter(@IntentionallyNonTransitiveDependency(ExemptionReason.API_DESIGN) h: hidden.Hidden) {}
                    public fun typeUsage(): List<@IntentionallyNonTransitiveDependency(ExemptionReason.API_DESIGN) hidden.Hidden> = TODO()
                    @IntentionallyNonTransitiveDependency(ExemptionReason.API_DESIGN)
                    public class Enclosing {
                        @IntentionallyNonTransitiveDependency(ExemptionReason.API_DESIGN)
                        public fun member(): hidden.Hidden = TODO()
                        public class Inner { public fun deep(h: hidden.Hidden) {} }
                    }
                    @IntentionallyNonTransitiveDependency(ExemptionReason.API_DESIGN)
                    public class Unneeded { public fun plain(): Int = 1 }
                """.trimIndent(),
            ),
            listOf("compileDependencyPath=$hidden", "compileDependencyPath=${javaJar.path}"),
            listOf("-Xexplicit-api=strict", "-Xreport-all-warnings"),
            listOf(hidden, javaJar.path),
        )
        // The class exemption is needed (by Inner.deep), so the member's own copy is the redundant one.
        result.assertFound(
            "PUBLIC_TYPE_FROM_NON_TRANSITIVE_DEPENDENCY@Api.kt:5", "PUBLIC_TYPE_FROM_NON_TRANSITIVE_DEPENDENCY@Api.kt:6",
            "REDUNDANT_EXEMPTION@Api.kt:13", "REDUNDANT_EXEMPTION@Api.kt:17",
        )
        // No `dependencyDeclaration` is given for `j.jar`, so the snippet falls back to a
        // placeholder named after the jar file.
        val fromJava = result.named("PUBLIC_TYPE_FROM_NON_TRANSITIVE_DEPENDENCY").first { it.line == 5 }.message
        assertTrue("implementation(\"<the dependency of j.jar>\")" in fromJava, fromJava)
        assertEquals(listOf("declaration", "class and its members"), result.redundantKinds())
    }

    @Test
    fun `exposing a type marked internal or excluded by name is reported, not with the check off`() {
        val sources = mapOf(
            "Api.kt" to """
                @file:JvmName("Api")
                package lib
                import kotlinx.library.watchdog.InternalAnnotationMarker

                public annotation class Configured
                @InternalAnnotationMarker public annotation class Marker
                @Configured public class A
                @Marker public class B
                public class Excluded

                public fun configured(a: A) {}
                public fun marked(): B = TODO()
                public fun excluded(): Excluded = TODO()
            """.trimIndent(),
        )
        val options = listOf("internalApiAnnotation=lib.Configured", "excludedName=lib.Excluded")
        val result = compile(sources, options)
        result.assertFound(
            "PUBLIC_TYPE_WITH_INTERNAL_API@Api.kt:11", "PUBLIC_TYPE_WITH_INTERNAL_API@Api.kt:12", "PUBLIC_TYPE_WITH_INTERNAL_API@Api.kt:13",
        )
        // Cutting at " Remove" compares only the explanation and drops the advice that follows it.
        assertEquals(
            listOf(
                "The parameter `a` publicly exposes `lib.A`, but that type is marked as internal API with `@lib.Configured`.",
                "The function `marked` publicly exposes `lib.B`, but that type is marked as internal API with `@lib.Marker`.",
                "The function `excluded` publicly exposes `lib.Excluded`, but the API filter rule `lib.Excluded` excludes that type from the API checks.",
            ),
            result.named("PUBLIC_TYPE_WITH_INTERNAL_API").map { it.message.substringBefore(" Remove") },
        )
        // Called with no arguments, `assertFound` expects an empty set, so disabling the check
        // silences all three reports.
        compile(sources, options + "publicTypeWithInternalApiEnabled=false").assertFound()
    }

    @Test
    fun `internal API declarations are not checked, type arguments are, and the exemption needs no reason`() {
        val result = compile(
            mapOf(
                "Api.kt" to """
                    @file:JvmName("Api")
                    package lib
                    import kotlinx.library.watchdog.*

                    @InternalAnnotationMarker public annotation class Marker
                    @Marker public class B
                    @Marker public fun alsoInternal(b: B) {}
                    public fun nested(): List<Map<String, B>> = TODO()
                    public fun kept(@IntentionallyExposedInternalApiForBackwardsCompatibility b: B) {}
                    public fun unneeded(@IntentionallyExposedInternalApiForBackwardsCompatibility count: Int) {}
                """.trimIndent(),
            ),
            arguments = listOf("-Xexplicit-api=strict", "-Xreport-all-warnings"),
        )
        result.assertFound("PUBLIC_TYPE_WITH_INTERNAL_API@Api.kt:8", "REDUNDANT_EXEMPTION@Api.kt:10")
    }

    @Test
    fun `public API without KDoc is a warning, class properties only with their option`() {
        val sources = mapOf(
            "Api.kt" to "@file:JvmName(\"Api\")\npackage lib\n\npublic class Point(public val x: Int)\n/** Doc. */\npublic fun documented() {}" +
                "\n@Suppress(\"unused\")\n/** Doc after an annotation. */\npublic fun annotated() {}",
        )
        val plain = compile(sources)
        // Undocumented API is only a warning, so the compilation still exits OK.
        assertEquals(ExitCode.OK, plain.exitCode, plain.output)
        assertEquals(listOf("4 warning The public class `Point`"), plain.undocumented())
        val withProperties = compile(sources, listOf("reportUndocumentedClassProperties=true")).undocumented()
        assertEquals(listOf("4 warning The public class `Point`", "4 warning The public property `x`"), withProperties)
    }

    @Test
    fun `undocumented API skips primary constructors, overrides, actuals, exempted and non-public declarations`() {
        val result = compileMultiplatform(
            "@file:JvmName(\"Common\")\npackage lib\n\n/** Doc. */\npublic expect fun platform()",
            """
                @file:JvmName("Jvm")
                package lib
                import kotlinx.library.watchdog.*

                public actual fun platform() {}
                /** Doc. */
                public open class Base(public val x: Int) { /** Doc. */ public open fun f() {} }
                /** Doc. */
                public class Derived() : Base(1) {
                    public constructor(x: Int) : this()
                    override fun f() {}
                    public val inClass: Int = 1
                }
                public val topLevel: Int = 1
                public typealias Alias = Base
                @IntentionallyUndocumented(ExemptionReason.API_DESIGN) public fun exempt() {}
                internal fun hidden() {}
            """.trimIndent(),
        )
        assertEquals(
            listOf("10 warning The public constructor `Derived`", "14 warning The public property `topLevel`", "15 warning The public type alias `Alias`"),
            result.undocumented(),
        )
    }

    // A jar of the Kotlin [source], compiled with the checks off (no explicit API mode).
    private fun kotlinJar(name: String, source: String): String {
        val jar = File(Files.createTempDirectory("dependency").toFile(), "$name.jar")
        // Passing `arguments` replaces the default `-Xexplicit-api=strict`, and the `-d` path
        // ending in `.jar` makes the compiler write a jar.
        val result = compile(mapOf("$name.kt" to source), arguments = listOf("-d", jar.path))
        // A failed dependency build would break every later assertion, so the compiler output is
        // shown here instead.
        assertEquals(ExitCode.OK, result.exitCode, result.output)
        return jar.path
    }

    /**
     * Each entry becomes "line severity subject", with the message cut before " doesn't" so tests
     * compare only which declaration was named.
     */
    private fun Result.undocumented() =
        named("UNDOCUMENTED_PUBLIC_API").map { "${it.line} ${it.severity} ${it.message.substringBefore(" doesn't")}" }
}
