package kotlinx.library.watchdog.fir

import java.io.File
import java.nio.file.Paths
import org.jetbrains.kotlin.cli.jvm.compiler.jarfs.FastJarHandler
import org.jetbrains.kotlin.load.kotlin.KotlinJvmBinaryClass
import org.jetbrains.kotlin.load.kotlin.VirtualFileKotlinClass

/**
 * Loaded by name so this file links even without that class; null turns off the fast jar path.
 */
private val FAST_JAR_VIRTUAL_FILE = try {
  Class.forName("org.jetbrains.kotlin.cli.jvm.compiler.jarfs.FastJarVirtualFile")
} catch (e: ClassNotFoundException) {
  null
}
private const val VIRTUAL_FILE_KOTLIN_CLASS_FILE_FIELD_NAME = "file"
private val VIRTUAL_FILE_KOTLIN_CLASS_FILE_FIELD = try {
  // If access can't be granted this is null rather than throwing, and lookups fall back below.
  VirtualFileKotlinClass::class.java.getDeclaredField(VIRTUAL_FILE_KOTLIN_CLASS_FILE_FIELD_NAME).takeIf { it.trySetAccessible() }
} catch (e: NoSuchFieldException) {
  null
}
private const val FAST_JAR_VIRTUAL_FILE_HANDLER_FIELD_NAME = "handler"
private val FAST_JAR_HANDLER_FIELD = try {
  FAST_JAR_VIRTUAL_FILE?.getDeclaredField(FAST_JAR_VIRTUAL_FILE_HANDLER_FIELD_NAME)?.takeIf { it.trySetAccessible() }
} catch (e: NoSuchFieldException) {
  null
}
private const val FAST_JAR_HANDLER_FILE_FIELD_NAME = "file"
private val FAST_JAR_HANDLER_FILE_FIELD = try {
  FastJarHandler::class.java.getDeclaredField(FAST_JAR_HANDLER_FILE_FIELD_NAME).takeIf { it.trySetAccessible() }
} catch (e: NoSuchFieldException) {
  null
}
/**
 * Locates the real containing JVM library path of a class loaded from a fast jar by reflecting into the compiler's
 * fast jar handler; other classes fall back to the reported containing library.
 * However, there's a risk that the compiler changes reflection target property names.
 */
internal val KotlinJvmBinaryClass.containingLibraryPathCompat: String?
  get() {
    if (this !is VirtualFileKotlinClass) return containingLibrary?.let(Paths::get)?.toString()
    val file = VIRTUAL_FILE_KOTLIN_CLASS_FILE_FIELD?.get(this)
    // A missing field or class makes isInstance false or null, which also falls back.
    if (FAST_JAR_VIRTUAL_FILE?.isInstance(file) != true) return containingLibrary?.let(Paths::get)?.toString()
    // A fast jar whose handler or file can't be read gives null, not the reported path.
    val handler = FAST_JAR_HANDLER_FIELD?.get(file) as? FastJarHandler ?: return null
    val jarFile = FAST_JAR_HANDLER_FILE_FIELD?.get(handler) as? File ?: return null
    return jarFile.toPath().toString()
  }
