/*
 * Reports class-level exemption annotations as redundant on regular, non-expect classes whose
 * shape the probes cover. Each exemption found by probes.classExemptions is skipped if the matched
 * expect class declares it too. Otherwise it is reported outright when it has no probes. If it has
 * probes, it is reported when probes.isNeeded answers false for the class annotation plus the
 * same-id annotations nested in the class.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.fir.analysis.checkers.MppCheckerKind
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.FirDeclarationChecker
import org.jetbrains.kotlin.fir.declarations.FirClass
import org.jetbrains.kotlin.fir.declarations.FirRegularClass
import org.jetbrains.kotlin.fir.expressions.FirAnnotation

class EnclosingExemptionRedundancyChecker(private val probes: EnclosingExemptionProbes) :
    FirDeclarationChecker<FirClass>(MppCheckerKind.Common)
{
    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun check(declaration: FirClass) {
        // When the probes are empty, this checker reports nothing.
        if (probes.isEmpty) return
        if (declaration !is FirRegularClass) return
        // Expect classes are never reported here; actual classes read their exemptions instead.
        if (declaration.isExpectedDeclaration() || !declaration.hasProbedShape()) return
        // Exemptions that the matching expect class declares as well are left alone.
        val expectExemptions = (declaration.matchedExpect() as? FirRegularClass)
                ?.let { probes.classExemptions(context, it) }
                .orEmpty()
        for (exemption in probes.classExemptions(context, declaration)) {
            // Only the class id is compared, so an expect annotation with different arguments
            // still exempts this one.
            if (expectExemptions.any { it.classId == exemption.classId }) continue
            // An exemption without probes is reported without running isNeeded.
            if (exemption.probes.isEmpty()) {
                reportRedundantExemption(exemption.annotation, "classAndMembers")
                continue
            }
            // Nested exemptions with the same class id on the members are disregarded together
            // with the class exemption while probing.
            val usages = ArrayList<FirAnnotation>()
            usages.add(exemption.annotation)
            probes.collectNestedExemptions(context, declaration, exemption.classId, usages)
            if (!probes.isNeeded(declaration, usages, exemption.probes)) {
                reportRedundantExemption(exemption.annotation, "classAndMembers")
            }
        }
    }
}
