// Stand-in for the compiler-plugin dev-kit runtime (org.jetbrains.kotlin.compiler.plugin.devkit),
// which no package registry serves: only the members that Library API Watchdog calls.
package org.jetbrains.kotlin.compiler.plugin.devkit

import org.jetbrains.kotlin.compiler.plugin.AbstractCliOption
import org.jetbrains.kotlin.compiler.plugin.CommandLineProcessor
import org.jetbrains.kotlin.config.CompilerConfiguration

/** A [CommandLineProcessor] that creates the processor named [processorClassName] and hands it the options. */
public abstract class DevKitCommandLineProcessor(processorClassName: String) : CommandLineProcessor {
    private val processor: CommandLineProcessor =
        Class.forName(processorClassName, true, javaClass.classLoader)
            .getDeclaredConstructor().newInstance() as CommandLineProcessor

    override val pluginOptions: Collection<AbstractCliOption> get() = processor.pluginOptions

    override fun processOption(option: AbstractCliOption, value: String, configuration: CompilerConfiguration) {
        processor.processOption(option, value, configuration)
    }
}
