// Stand-in for the compiler-plugin dev-kit runtime (org.jetbrains.kotlin.compiler.plugin.devkit),
// which no package registry serves: only the members that Library API Watchdog calls.
package org.jetbrains.kotlin.compiler.plugin.devkit

import org.jetbrains.kotlin.compiler.plugin.CompilerPluginRegistrar
import org.jetbrains.kotlin.config.CompilerConfiguration

/** A [CompilerPluginRegistrar] that creates the [DevKitComponentRegistrar] named [registrarClassName] and hands it the call. */
public abstract class DevKitCompilerPluginRegistrar(private val registrarClassName: String) : CompilerPluginRegistrar() {
    override val supportsK2: Boolean get() = true

    override fun ExtensionStorage.registerExtensions(configuration: CompilerConfiguration) {
        val registrar = Class.forName(registrarClassName, true, this@DevKitCompilerPluginRegistrar.javaClass.classLoader)
            .getDeclaredConstructor().newInstance() as DevKitComponentRegistrar
        with(registrar) { registerExtensions(configuration) }
    }
}
