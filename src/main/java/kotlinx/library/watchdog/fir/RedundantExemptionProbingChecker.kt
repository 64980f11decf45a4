package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.fir.analysis.checkers.MppCheckerKind
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.FirDeclarationChecker
import org.jetbrains.kotlin.fir.declarations.FirDeclaration
import org.jetbrains.kotlin.fir.declarations.FirTypeAlias

/**
 * Runs the delegate checkers, then probes each exemption candidate on the declaration against the
 * checkers that read it and reports the exemptions that none of them needs.
 */
class RedundantExemptionProbingChecker<D : FirDeclaration>(
    private val delegates: List<FirDeclarationChecker<D>>,
    /**
     * The [ExemptingChecker]s that are turned off: never run, but still taken into account as
     * readers of a candidate.
     */
    private val disabled: List<ExemptingChecker> = emptyList(),
) : FirDeclarationChecker<D>(delegates.firstOrNull()?.mppKind ?: MppCheckerKind.Common) {

    init {
        // mppKind is taken from the first delegate, so this makes every delegate agree with it; an
        // empty list passes and the kind falls back to Common.
        require(delegates.all { it is ExemptingChecker && it.mppKind == mppKind }) {
            "Every delegate is an ExemptingChecker of the same MppCheckerKind"
        }
    }

    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun check(declaration: D) {
        // Delegates run before any early return, so expect and unprobed declarations are still
        // checked as usual.
        delegates.forEach { it.check(declaration) }
        // Expect declarations are not probed.
        if (declaration.isExpectedDeclaration()) return
        // Only declarations of the probed shape are probed.
        if (!declaration.hasProbedShape()) return
        val candidates = declaration.exemptionCandidates(allExemptions)
        if (candidates.isEmpty()) return
        val origins = declaration.expectOrigins()
        // Baseline diagnostics are computed once per reader and reused across candidates.
        val baselines = HashMap<FirDeclarationChecker<D>, Set<ReportedDiagnosticKey>>()
        for (candidate in candidates) {
            // A candidate that an expect origin has originals for is skipped.
            if (origins.any { origin -> origin.originalsOf(candidate).isNotEmpty() }) continue
            // A type alias's expansion is judged only by the checkers that check it there.
            val readers = delegates.filter {
                // The cast always succeeds, as init requires it. A signature checker keeps an
                // expanded-position candidate only when checkTypeAliasExpansion is true; other
                // checkers always keep it.
                candidate.isReadBy(it as ExemptingChecker, declaration) &&
                    (declaration !is FirTypeAlias || !candidate.position.startsWith("expanded") ||
                        (it as? PublicSignatureTypeChecker<*>)?.checkTypeAliasExpansion != false)
            }
            // A candidate read by neither an enabled nor a disabled checker is skipped.
            if (readers.isEmpty() && disabled.none { candidate.isReadBy(it, declaration) }) continue
            // any stops at the first reader that needs the candidate, so later readers' baselines
            // may go uncomputed. With no readers, the candidate counts as unneeded.
            val needed = readers.any { reader ->
                val baseline = baselines.getOrPut(reader) {
                    reader.probedDiagnostics(declaration)
                }
                reader.needs(declaration, candidate, candidates, baseline)
            }
            if (needed) continue
            reportRedundantExemption(candidate.annotation, candidate.kind)
        }
    }
}
