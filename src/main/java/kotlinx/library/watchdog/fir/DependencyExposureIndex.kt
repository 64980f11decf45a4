package kotlinx.library.watchdog.fir

import java.nio.file.Path
import org.jetbrains.kotlin.fir.FirSession
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.declarations.utils.sourceElement
import org.jetbrains.kotlin.fir.java.VirtualFileBasedSourceElement
import org.jetbrains.kotlin.fir.symbols.impl.FirClassSymbol
import org.jetbrains.kotlin.load.kotlin.JvmPackagePartSource
import org.jetbrains.kotlin.load.kotlin.KotlinJvmBinarySourceElement
import org.jetbrains.kotlin.load.kotlin.LibraryContainerAwareVirtualFile

/**
 * Tells from which configured compile dependency (a jar or klib) a classifier was loaded, when that dependency is
 * not published transitively to consumers. Configured and found paths are compared absolute and normalized.
 */
internal class DependencyExposureIndex(
    session: FirSession,
    configuration: DependencyExposureCheckConfiguration,
) {
    /**
     * This is a set difference, so a path listed as both a compile and a transitive dependency
     * never counts. For example, compile {a.jar, b.jar} minus transitive {b.jar} leaves {a.jar}.
     */
    private val nonTransitivePaths: Set<Path> =
        configuration.compileDependencies.mapTo(HashSet()) { normalizedPath(it) } -
            configuration.transitiveDependencies.mapTo(HashSet()) { normalizedPath(it) }

    /** The path of the non-transitive compile dependency [classifier] was loaded from, or null. */
    fun nonTransitiveOrigin(classifier: FirClassSymbol<*>, context: CheckerContext): Path? {
        // A class of the sources has no library path, so it never has a non-transitive origin.
        val origin = classifier.libraryPath() ?: return null
        // The found path is normalized like the configured ones, so two spellings of the same file
        // still match.
        return normalizedPath(origin).takeIf { it in nonTransitivePaths }
    }
}

/**
 * The jar or klib a deserialized Kotlin class or a Java class was loaded from; null for a class of the sources.
 */
private fun FirClassSymbol<*>.libraryPath(): String? = when (val element = sourceElement) {
    is KotlinJvmBinarySourceElement -> element.binaryClass.containingLibraryPathCompat
    is JvmPackagePartSource -> element.knownJvmBinaryClass?.containingLibraryPathCompat
    // A Java class file inside a jar has a path of the form `<jar>!/<entry>`.
    is VirtualFileBasedSourceElement -> element.virtualFile.let { file ->
        (file as? LibraryContainerAwareVirtualFile)?.getContainingLibraryPath()?.toString() ?: file.path.substringBefore("!/")
    }
    else -> element?.klibPathCompat()?.toString()
}
