package kotlinx.library.watchdog

import kotlin.reflect.KClass

/**
 * Plugin metadata: the plugin id and the classes of the compiler plugin registrar and the command
 * line processor.
 */
public object PluginInfo {
    /**
     * Both the registrar and the processor plugin report this value as their pluginId.
     */
    public const val PLUGIN_ID: String = "kotlinx.library.watchdog"

    internal val REGISTRAR_CLASS: KClass<*> = PluginInfoRegistrarPlugin::class
    internal val PROCESSOR_CLASS: KClass<*> = PluginInfoProcessorPlugin::class
}
