package kotlinx.library.watchdog.fir

import kotlinx.library.watchdog.AnnotationIgnoreRule
import org.jetbrains.kotlin.fir.FirAnnotationContainer
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.declarations.FirDeclaration
import org.jetbrains.kotlin.fir.declarations.toAnnotationClassIdSafe
import org.jetbrains.kotlin.fir.symbols.FirBasedSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirClassSymbol

/**
 * Annotation-based exemption mechanism for the FIR backend. A diagnostic is suppressed for a
 * subject declaration when that declaration, or an enclosing declaration (only when opted in via
 * [Annotations.recursive]), carries an annotation matching a configured rule.
 *
 * @property annotationsByDiagnostic diagnostic name → annotations that exempt it.
 */
class AnnotationBasedCheckExclusions(
    rulesByDiagnostic: Map<String, Set<AnnotationIgnoreRule>>,
) {
    /**
     * A rule marked recursive is added to both sets, so `recursive` is always a subset of `all`. A
     * declaration's own annotation therefore matches any rule, recursive or not.
     */
    private val annotationsByDiagnostic: Map<String, Annotations> =
        rulesByDiagnostic.mapValues { (_, rules) ->
            Annotations(
                all = rules.map { it.annotationName }.toSet(),
                recursive = rules.filter { it.recursive }.map { it.annotationName }.toSet(),
            )
        }

    /** `true` when no rules are configured for any diagnostic. */
    val isEmpty: Boolean get() = annotationsByDiagnostic.isEmpty()

    /**
     * Returns `true` when [diagnosticName] should not be reported for [declaration]. For diagnostics
     * whose exemption covers the enclosing class, an annotation on any enclosing class also matches;
     * recursive rules match an enclosing declaration's annotation.
     */
    fun ignores(context: CheckerContext, diagnosticName: String, declaration: FirDeclaration): Boolean {
        // A diagnostic with no configured rules is never suppressed.
        val annotations = annotationsByDiagnostic[diagnosticName] ?: return false
        if (declaration.hasAnyOf(context, annotations.all)) return true

        // Class-level coverage: any enclosing class symbol carrying one of the annotations exempts.
        if (diagnosticName in diagnosticsCoveringEnclosingClass) {
            // Enclosing classes are matched against every configured annotation, not only the
            // recursive ones. Other enclosing declarations, such as functions, are skipped here.
            if (context.containingDeclarations.any { it is FirClassSymbol<*> && it.hasAnyOf(context, annotations.all) }) return true
        }

        // Recursive rules: any enclosing declaration that carries one of these annotations exempts.
        if (annotations.recursive.isNotEmpty()) {
            // Unlike the class-level check, this walks every enclosing declaration, but matches
            // only annotations from recursive rules.
            if (context.containingDeclarations.any { it.hasAnyOf(context, annotations.recursive) }) return true
        }
        return false
    }

    /**
     * An annotation whose class id cannot be resolved yields null. Null is never in `names`, so
     * that annotation never exempts.
     */
    private fun FirAnnotationContainer.hasAnyOf(context: CheckerContext, names: Set<String>): Boolean =
        annotations.any { annotation ->
            annotation.toAnnotationClassIdSafe(context.session)?.asSingleFqName()?.asString() in names
        }

    /**
     * This overload exists because enclosing declarations come from the context as symbols, not as
     * declarations.
     */
    private fun FirBasedSymbol<*>.hasAnyOf(context: CheckerContext, names: Set<String>): Boolean =
        resolvedAnnotationsWithClassIds.any { annotation ->
            annotation.toAnnotationClassIdSafe(context.session)?.asSingleFqName()?.asString() in names
        }

    private class Annotations(val all: Set<String>, val recursive: Set<String>)

    companion object {
        /**
         * With no rules, `ignores` always returns false.
         */
        val NONE = AnnotationBasedCheckExclusions(emptyMap())

        /** Diagnostics whose exemption also covers the enclosing class. */
        private val diagnosticsCoveringEnclosingClass: Set<String> =
            WatchdogDiagnostics.allDiagnostics
                .filter { it.exemptionCoversEnclosingClass }
                .map { it.name }.toSet()
    }
}
