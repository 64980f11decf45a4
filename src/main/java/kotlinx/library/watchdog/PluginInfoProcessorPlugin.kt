/*
 * Declares the command line processor entry point, naming WatchdogCommandLineProcessor by string
 * and reporting the shared PluginInfo.PLUGIN_ID.
 */
package kotlinx.library.watchdog

import org.jetbrains.kotlin.compiler.plugin.devkit.DevKitCommandLineProcessor

@Suppress("unused")
internal class PluginInfoProcessorPlugin : DevKitCommandLineProcessor(
    processorClassName = "kotlinx.library.watchdog.WatchdogCommandLineProcessor",
) {
    override val pluginId: String = PluginInfo.PLUGIN_ID
}
