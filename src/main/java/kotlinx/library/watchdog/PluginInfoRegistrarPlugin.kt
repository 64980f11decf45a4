/*
 * Declares the registrar entry point, naming WatchdogComponentRegistrar by string and sharing
 * PluginInfo.PLUGIN_ID with the processor.
 */
package kotlinx.library.watchdog

import org.jetbrains.kotlin.compiler.plugin.devkit.DevKitCompilerPluginRegistrar

@Suppress("unused")
internal class PluginInfoRegistrarPlugin : DevKitCompilerPluginRegistrar(
    registrarClassName = "kotlinx.library.watchdog.WatchdogComponentRegistrar",
) {
    override val pluginId: String = PluginInfo.PLUGIN_ID
}
