package kotlinx.library.watchdog.fir

/**
 * @property configuration Source-set configuration, for example `commonMain.implementation` or `jvmMain.compileOnly`.
 * @property notation Raw Gradle notation, for example `"org.jetbrains.kotlin:kotlin-reflect"`.
 */
public data class DependencyDeclaration(
    val configuration: String,
    val notation: String,
)
