/*
 * Flags types on public signatures whose class symbol the dependency index traces to a
 * non-transitive dependency, and reports each one with a ready-made exemption declaration.
 * violatingClassifier turns a type into a NonTransitiveType that pairs the class ID with the
 * dependency's origin path. report turns that value into a diagnostic. The origin path is also the
 * key for finding the declared dependency used in the suggested exemption. Declarations carrying
 * the intentionally-non-transitive annotation, directly or on an enclosing class, are skipped.
 */
package kotlinx.library.watchdog.fir

import java.io.File
import java.nio.file.Path
import org.jetbrains.kotlin.KtSourceElement
import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.diagnostics.reportOn
import org.jetbrains.kotlin.fir.FirSession
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.declarations.FirDeclaration
import org.jetbrains.kotlin.fir.resolve.toClassSymbol
import org.jetbrains.kotlin.fir.types.ConeClassLikeType
import org.jetbrains.kotlin.fir.types.ConeKotlinType
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.Name

/**
 * Reports public signatures that reference a classifier resolved from a dependency that is not
 * exposed transitively to the library's consumers.
 */
public class NonTransitiveDependencyChecker(
    session: FirSession,
    configuration: DependencyExposureCheckConfiguration,
) : PublicSignatureTypeChecker<NonTransitiveType>(exemptionAnnotation = WatchdogClassIds.intentionallyNonTransitiveDependency) {
    /**
     * The same annotation that exempts a single declaration is also given as the enclosing-class
     * exemption.
     */
    override val enclosingClassExemptions: Set<ClassId> = setOf(WatchdogClassIds.intentionallyNonTransitiveDependency)

    /**
     * A declaration is skipped if the base rule exempts it or if an enclosing class carries the
     * annotation, so annotating a class covers all of its members.
     */
    override fun isDeclarationExempt(context: CheckerContext, declaration: FirDeclaration): Boolean =
        super.isDeclarationExempt(context, declaration) ||
            with(context) { enclosingClassHasAnnotation(WatchdogClassIds.intentionallyNonTransitiveDependency) }

    private val dependencyIndex = DependencyExposureIndex(session, configuration)

    // Reporting suggests an exempt declaration, so it needs the dependency declaration behind
    // each origin path.
    private val dependencyDeclarations = configuration.dependencyDeclarations
        .mapKeys { (path, _) -> normalizedPath(path) }

    context(context: CheckerContext)
    override fun ConeKotlinType.violatingClassifier(): NonTransitiveType? {
        // Only class-like types can resolve to a class symbol, so type parameters and other
        // non-class types never produce a violation, and neither does a class type whose symbol is
        // not found.
        val classifier = (this as? ConeClassLikeType)?.toClassSymbol() ?: return null
        // The index decides whether the classifier comes from a non-transitive dependency and
        // returns that dependency's origin path; null means there is nothing to report.
        val origin = dependencyIndex.nonTransitiveOrigin(classifier, context) ?: return null
        return NonTransitiveType(classifier.classId, origin)
    }

    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun report(
        source: KtSourceElement?,
        kind: String,
        name: Name,
        violation: NonTransitiveType,
    ) {
        // The message arguments are, in order: the kind-specific text, the declaration name, the
        // classifier's dotted fully-qualified name and the exemption snippet.
        reporter.reportOn(
            source,
            WatchdogDiagnostics.PUBLIC_TYPE_FROM_NON_TRANSITIVE_DEPENDENCY,
            WatchdogDiagnosticMessages.parameterValueFor(
                WatchdogDiagnostics.PUBLIC_TYPE_FROM_NON_TRANSITIVE_DEPENDENCY.name,
                kind,
            ),
            name,
            violation.classId.asSingleFqName().asString(),
            exemptionSnippet(violation.origin),
        )
    }

    private fun exemptionSnippet(origin: Path): String {
        // The map keys were normalized, so the lookup hits only when origin has the same absolute,
        // normalized form; for example, a configured key "libs/a.jar" read from /work matches the
        // origin /work/libs/a.jar. On a miss, the snippet falls back to an implementation
        // configuration with a placeholder notation that names the file.
        val declaration = dependencyDeclarations[origin]
            ?: DependencyDeclaration(configuration = "implementation", notation = "\"<the dependency of ${origin.fileName}>\"")
        // The snippet is itself a formatted message parameter, built from the declaration's
        // configuration and notation.
        return WatchdogDiagnosticMessages.parameterValueFor(
            WatchdogDiagnostics.PUBLIC_TYPE_FROM_NON_TRANSITIVE_DEPENDENCY.name,
            "exemptDeclaration",
            declaration.configuration,
            declaration.notation,
        )
    }
}

// Dependency paths, declared, configured or found, are made absolute and normalized so they can be matched.
internal fun normalizedPath(path: String): Path = File(path).toPath().toAbsolutePath().normalize()
