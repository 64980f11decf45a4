package kotlinx.library.watchdog.fir

/**
 * @property compileDependencies Explicit dependency coordinates, for example `org.example:api` or `org.example:api:1.0.0`.
 * @property dependencyDeclarations Maps each explicit dependency coordinate to where it was declared in the build script.
 */
public data class DependencyExposureCheckConfiguration(
    val compileDependencies: Set<String>,
    val transitiveDependencies: Set<String>,
    val dependencyDeclarations: Map<String, DependencyDeclaration> = emptyMap(),
)
