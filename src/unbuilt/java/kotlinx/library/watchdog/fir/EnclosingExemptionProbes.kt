/*
 * Indexes exempting checkers by the enclosing-class exemptions they declare, then decides for a
 * class annotation whether it still suppresses a diagnostic. The init block builds the probe map
 * and the disabled set once, and classExemptions reads them to pair annotations with probes.
 * isNeeded and membersNeed walk the class tree through a CheckerContextForProvider, pushing each
 * class with addDeclaration and popping it in finally. reportsNew compares two probedDiagnostics
 * runs per declaration, and the context and reporter are passed explicitly down every call.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.KtRealSourceElementKind
import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContextForProvider
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.FirDeclarationChecker
import org.jetbrains.kotlin.fir.declarations.FirCallableDeclaration
import org.jetbrains.kotlin.fir.declarations.FirConstructor
import org.jetbrains.kotlin.fir.declarations.FirDeclaration
import org.jetbrains.kotlin.fir.declarations.FirFunction
import org.jetbrains.kotlin.fir.declarations.FirProperty
import org.jetbrains.kotlin.fir.declarations.FirRegularClass
import org.jetbrains.kotlin.fir.declarations.FirResolvePhase.BODY_RESOLVE
import org.jetbrains.kotlin.fir.declarations.FirSimpleFunction
import org.jetbrains.kotlin.fir.declarations.toAnnotationClassIdSafe
import org.jetbrains.kotlin.fir.expressions.FirAnnotation
import org.jetbrains.kotlin.fir.symbols.lazyResolveToPhase
import org.jetbrains.kotlin.name.ClassId

/**
 * Probes whether an exemption annotation on an enclosing class silences any exempting checker,
 * by running those checkers on the class and its members with and without the ignored annotations.
 */
internal class EnclosingExemptionProbes(
    basicCheckers: Collection<FirDeclarationChecker<FirDeclaration>>,
    functionCheckers: Collection<FirDeclarationChecker<FirFunction>>,
    callableCheckers: Collection<FirDeclarationChecker<FirCallableDeclaration>>,
    disabled: Collection<ExemptingChecker>,
) {

    /**
     * accepts is tested before the checker runs, so a checker typed for functions or callables is
     * only given declarations of that kind.
     */
    class Probe(val checker: FirDeclarationChecker<FirDeclaration>, val accepts: (FirDeclaration) -> Boolean)

    // Probes of every exempting checker, keyed by each enclosing-class exemption the checker honours.
    private val probesByExemption: Map<ClassId, List<Probe>>

    // Exemptions honoured by the disabled checkers; annotations of these are listed without probes.
    private val disabledExemptions: Set<ClassId>

    /**
     * Both fields are filled only here. The HashMap is not exposed for changes afterwards.
     */
    init {
        val probesMap = HashMap<ClassId, MutableList<Probe>>()

        fun <D : FirDeclaration> registerProbes(
            checkers: Collection<FirDeclarationChecker<D>>,
            accepts: (FirDeclaration) -> Boolean
        ) {
            for (checker in checkers) {
                // Checkers that are not ExemptingChecker are skipped. A checker with an empty
                // exemption list builds a Probe that is never stored.
                val exemptions = (checker as? ExemptingChecker)?.enclosingClassExemptions ?: continue
                // The cast lets differently typed checkers share one list, and a single Probe is
                // shared by every ClassId the checker lists.
                val probe = Probe(checker as FirDeclarationChecker<FirDeclaration>, accepts)
                for (it in exemptions) {
                    probesMap.getOrPut(it) { mutableListOf() }.add(probe)
                }
            }
        }
        /**
         * Registration order sets the probe order under each key: basic, then function, then
         * callable.
         */
        registerProbes(basicCheckers) { true }
        registerProbes(functionCheckers) { it is FirFunction }
        registerProbes(callableCheckers) { it is FirCallableDeclaration }

        probesByExemption = probesMap
        /**
         * Disabled checkers are never probed. Only their exemption ClassIds are kept, and the set
         * merges duplicates.
         */
        this.disabledExemptions = disabled.flatMapTo(HashSet()) { it.enclosingClassExemptions }
    }

    /**
     * True only when no checker, enabled or disabled, declares any enclosing-class exemption.
     */
    val isEmpty get() = probesByExemption.isEmpty() && disabledExemptions.isEmpty()

    class ClassExemption(val annotation: FirAnnotation, val classId: ClassId, val probes: List<Probe>)

    /**
     * Keeps annotations in declaration order, but only those with a real source element and a
     * resolvable ClassId. Probes take priority over the disabled set, a disabled-only ClassId gets
     * an empty probe list, and unknown ClassIds yield null and are dropped.
     */
    fun classExemptions(context: CheckerContext, declaration: FirRegularClass): List<ClassExemption> {
        return declaration.annotations.mapNotNull { annotation ->
            if (annotation.source?.kind == KtRealSourceElementKind) {
                val classId = annotation.toAnnotationClassIdSafe(context.session) ?: return@mapNotNull null
                val probes = probesByExemption[classId]
                if (probes != null) {
                    ClassExemption(annotation, classId, probes)
                } else {
                    if (classId in disabledExemptions)
                        ClassExemption(annotation, classId, listOf())
                    else null
                }
            } else null
        }
    }

    /**
     * Adds to [into] the annotations of [classId] found on the members of [declaration],
     * descending into nested classes.
     */
    fun collectNestedExemptions(
        context: CheckerContext,
        declaration: FirRegularClass,
        classId: ClassId,
        into: MutableList<FirAnnotation>,
    ) {
        for (member in declaration.declarations) {
            // Resolving through bodies comes before exemptionCandidates inspects the member.
            member.symbol.lazyResolveToPhase(BODY_RESOLVE)
            into.addAll(exemptionCandidates(context, member, setOf(classId)).map { it.annotation })
            if (member is FirRegularClass) {
                // A nested class's own matching annotations are added without a source-kind
                // filter, before its members are added by the recursive call.
                into.addAll(member.annotations.filter {
                    it.toAnnotationClassIdSafe(context.session) == classId
                })
                collectNestedExemptions(context, member, classId, into)
            }
        }
    }

    /**
     * Returns true if any of [probes] reports, on [declaration] or one of its nested members,
     * a diagnostic that only appears once [ignored] is passed to the probed checker.
     * Also returns true when [context] can't be used to visit the members.
     *
     * @param actual Passed through to the probed checkers.
     */
    fun isNeeded(
        context: CheckerContext,
        reporter: DiagnosticReporter,
        declaration: FirRegularClass,
        ignored: List<FirAnnotation>,
        probes: List<Probe>,
        actual: Boolean = false
    ): Boolean {
        // The class itself is probed before any member is resolved or visited.
        if (probes.any { reportsNew(context, reporter, it, declaration, ignored, actual) }) {
            return true
        } else {
            // When membersNeed returns false the let yields false, not null. The ?: true branch is
            // therefore taken only when context is not a CheckerContextForProvider. The finally
            // block pops the class so the shared context stays balanced.
            return (context as? CheckerContextForProvider)?.let { context ->
                val inner = context.addDeclaration(declaration)
                try {
                    membersNeed(inner, reporter, declaration, ignored, probes, actual)
                } finally {
                    context.dropDeclaration()
                }
            } ?: true
        }
    }

    private fun membersNeed(
        context: CheckerContextForProvider,
        reporter: DiagnosticReporter,
        declaration: FirRegularClass,
        ignored: List<FirAnnotation>,
        probes: List<Probe>,
        actual: Boolean
    ): Boolean {
        for (member in declaration.declarations) {
            val needed = when (member) {
                is FirConstructor, is FirSimpleFunction, is FirProperty -> {
                    // The bare cast smart-casts member for the symbol access below; all three
                    // matched kinds are callable declarations.
                    member as FirCallableDeclaration
                    member.symbol.lazyResolveToPhase(BODY_RESOLVE)
                    probes.any { reportsNew(context, reporter, it, member, ignored, actual) }
                }
                is FirRegularClass -> {
                    member.symbol.lazyResolveToPhase(BODY_RESOLVE)
                    // A nested class counts if a probe reports something new on it. Otherwise its
                    // members are searched recursively under its own pushed context.
                    if (probes.any { reportsNew(context, reporter, it, member, ignored, actual) })
                        true
                    else {
                        val inner = context.addDeclaration(member)
                        try {
                            membersNeed(inner, reporter, member, ignored, probes, actual)
                        } finally {
                            context.dropDeclaration()
                        }
                    }
                }
                else -> false
            }
            // Returns at the first member that needs the exemption. Member kinds not matched above
            // always yield false.
            if (needed)
                return true
        }
        return false
    }

    /**
     * The check returns false without running the checker when the probe does not accept the
     * declaration.
     */
    private fun reportsNew(
        context: CheckerContext,
        reporter: DiagnosticReporter,
        probe: Probe,
        declaration: FirDeclaration,
        ignored: List<FirAnnotation>,
        actual: Boolean,
    ) : Boolean {
        if (!probe.accepts(declaration))
            return false
        val baseline = probedDiagnostics(
            context, reporter, probe.checker, declaration, actual = actual)
        val ignoredStats = probedDiagnostics(
            context, reporter, probe.checker, declaration, ignored = ignored, actual = actual)
        // Only diagnostics missing from the baseline count. A baseline of [A] against an ignored
        // run of [A, B] gives true, while an ignored run of [A] gives false.
        return ignoredStats.any { it !in baseline }
    }

}
