package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.FirDeclarationChecker
import org.jetbrains.kotlin.fir.declarations.FirDeclaration

/**
 * Wraps a [FirDeclarationChecker], dropping any diagnostic whose target declaration carries an
 * annotation that exempts it — either on the declaration itself or (for diagnostics that allow
 * it) on an enclosing class.
 *
 * The [delegate]'s diagnostics carry a factory name, which [AnnotationBasedCheckExclusions]
 * matches against the rule map.
 */
class AnnotationExcludingDeclarationChecker<D : FirDeclaration>(
    private val delegate: FirDeclarationChecker<D>,
    private val exclusions: AnnotationBasedCheckExclusions,
) : FirDeclarationChecker<D>(delegate.mppKind) {

    /**
     * Exemptions are looked up against the declaration being checked, not the element a diagnostic
     * points at. Each reported diagnostic triggers its own lookup.
     */
    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun check(declaration: D) {
        // Forward diagnostics unless they match an exemption for this declaration. A null
        // diagnostic is always forwarded.
        val filteringReporter = delegatingDiagnosticReporter(reporter) { diagnostic, diagnosticContext ->
            if (diagnostic == null || !exclusions.ignores(context, diagnostic.factoryName, declaration)) {
                reporter.report(diagnostic, diagnosticContext)
            }
        }
        // The delegate gets the filtering reporter as its context, so every report it makes passes
        // through the exemption check before reaching the outer reporter.
        context(filteringReporter) { delegate.check(declaration) }
    }
}
