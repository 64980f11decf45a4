package kotlinx.library.watchdog.fir

/**
 * @property compileDependencies Paths of the explicit compile dependencies' jars or klibs.
 * @property dependencyDeclarations Maps each dependency's jar or klib path to where it was declared in the build script.
 */
public data class DependencyExposureCheckConfiguration(
    val compileDependencies: Set<String>,
    val transitiveDependencies: Set<String>,
    val dependencyDeclarations: Map<String, DependencyDeclaration> = emptyMap(),
)
