package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.load.kotlin.KotlinJvmBinaryClass

/**
 * Path of the JVM library containing this class, as reported by the compiler.
 */
internal val KotlinJvmBinaryClass.containingLibraryPathCompat: String? get() = containingLibraryPath?.path?.toString()
