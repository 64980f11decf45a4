package kotlinx.library.watchdog

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import kotlinx.library.watchdog.fir.WatchdogDiagnosticMessages
import org.jetbrains.kotlin.cli.common.ExitCode
import org.jetbrains.kotlin.cli.jvm.K2JVMCompiler
import org.junit.jupiter.api.Assertions.assertEquals

/** Runs the Kotlin compiler in-process with the plugin loaded as a user loads it. */
object WatchdogCompiler {
    /**
     * The path is relative to the working directory. It is both loaded as the plugin and put on
     * the classpath, so sources can use its annotations.
     */
    private val pluginClasses = File("target/classes").absolutePath
    /**
     * The stdlib jar the tests run with; it is passed explicitly because the compile uses
     * -no-stdlib.
     */
    private val stdlib = File(KotlinVersion::class.java.protectionDomain.codeSource.location.toURI()).path

    /** One printed diagnostic: its file name, line, severity, name and whole message. */
    data class Reported(val file: String, val line: Int, val severity: String, val name: String, val message: String)

    class Result(val exitCode: ExitCode, val output: String) {
        /**
         * Each message runs from the end of its header to the next header, or to the end of the
         * output, so multi-line messages stay whole.
         */
        val diagnostics: List<Reported> = HEADER.findAll(output).toList().let { headers ->
            headers.mapIndexed { i, h ->
                val end = headers.getOrNull(i + 1)?.range?.first ?: output.length
                val (file, line, severity, name) = h.destructured
                // Only the file name is kept, so assertions don't depend on the temporary
                // directory.
                Reported(File(file).name, line.toInt(), severity, name, output.substring(h.range.last + 1, end).trim())
            }
        }

        fun named(name: String): List<Reported> = diagnostics.filter { it.name == name }

        /** The kind words (`declaration`, `type usage`, …) of the REDUNDANT_EXEMPTION reports. */
        fun redundantKinds(): List<String> =
            named("REDUNDANT_EXEMPTION").map { it.message.substringAfter("on this ").substringBefore(" without") }

        /** The `name@file:line` of every Watchdog diagnostic but the undocumented ones. */
        val found: Set<String> = diagnostics.filter { it.name != "UNDOCUMENTED_PUBLIC_API" && it.name in watchdogNames }
            .mapTo(sortedSetOf()) { "${it.name}@${it.file}:${it.line}" }
    }

    /**
     * The [NAME] part exists only because of -Xrender-internal-diagnostic-names. Only error and
     * warning lines are parsed.
     */
    private val HEADER = Regex("""(?m)^(\S+\.kt):(\d+):\d+: (error|warning): \[([A-Z_]+)] """)
    /**
     * The plugin's own diagnostic names, so compiler diagnostics are left out of `found`.
     */
    private val watchdogNames = WatchdogDiagnosticMessages.messages.keys

    /** Compiles [sources] (file name to text) for the JVM with the plugin [options] (`name=value`). */
    fun compile(
        sources: Map<String, String>,
        options: List<String> = emptyList(),
        arguments: List<String> = listOf("-Xexplicit-api=strict"),
        classpath: List<String> = emptyList(),
    ): Result {
        // A fresh directory for each compile keeps sources and class output from separate runs
        // apart.
        val dir = Files.createTempDirectory("watchdog").toFile()
        // The parent is created, so a source name may include subdirectories.
        val files = sources.map { (name, text) -> File(dir, name).apply { parentFile.mkdirs(); writeText(text) } }
        return run(files.map { it.path } + arguments, options, classpath, dir)
    }

    /** Compiles a `common` fragment and a `jvm` fragment refining it, as a multiplatform build does. */
    fun compileMultiplatform(common: String, jvm: String, options: List<String> = emptyList()): Result {
        // The files are named common.kt and jvm.kt, which the assertions' `file:line` strings rely
        // on.
        val dir = Files.createTempDirectory("watchdog").toFile()
        val commonFile = File(dir, "common.kt").apply { writeText(common) }
        val jvmFile = File(dir, "jvm.kt").apply { writeText(jvm) }
        return run(
            listOf(
                commonFile.path, jvmFile.path, "-Xexplicit-api=strict", "-Xmulti-platform",
                "-Xfragments=common,jvm", "-Xfragment-sources=common:${commonFile.path},jvm:${jvmFile.path}",
                "-Xfragment-refines=jvm:common",
            ),
            options, emptyList(), dir,
        )
    }

    private fun run(arguments: List<String>, options: List<String>, classpath: List<String>, dir: File): Result {
        val out = ByteArrayOutputStream()
        // Output is captured in memory through an auto-flushing UTF-8 stream. Each plugin option
        // becomes a separate -P plugin:<id>:name=value.
        val exitCode = K2JVMCompiler().exec(
            PrintStream(out, true, Charsets.UTF_8),
            "-Xplugin=$pluginClasses", "-no-stdlib", "-no-reflect", "-Xrender-internal-diagnostic-names",
            "-cp", (listOf(stdlib, pluginClasses) + classpath).joinToString(File.pathSeparator),
            "-d", File(dir, "out").path,
            *options.flatMap { listOf("-P", "plugin:${PluginInfo.PLUGIN_ID}:$it") }.toTypedArray(),
            *arguments.toTypedArray(),
        )
        // Decoded with the same charset the stream was written in.
        return Result(exitCode, out.toString(Charsets.UTF_8))
    }

    /** Asserts that exactly [expected] (`NAME@file:line`) were reported, undocumented API aside. */
    fun Result.assertFound(vararg expected: String) = assertEquals(expected.toSortedSet(), found, output)
}
