// Stand-in for the compiler-plugin dev-kit runtime (org.jetbrains.kotlin.compiler.plugin.devkit),
// which no package registry serves: only the members that Library API Watchdog calls.
package org.jetbrains.kotlin.compiler.plugin.devkit

import org.jetbrains.kotlin.compiler.plugin.CompilerPluginRegistrar
import org.jetbrains.kotlin.config.CompilerConfiguration

/** The registrar that a [DevKitCompilerPluginRegistrar] creates and hands its extensions to. */
public interface DevKitComponentRegistrar {
    public fun CompilerPluginRegistrar.ExtensionStorage.registerExtensions(configuration: CompilerConfiguration)
}
