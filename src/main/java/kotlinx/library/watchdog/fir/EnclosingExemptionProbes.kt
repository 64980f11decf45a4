/*
 * Groups exempting declaration checkers by the enclosing-class exemption annotations they honour,
 * so an annotation found on a class can be tested for whether it still suppresses anything.
 * classExemptions pairs each source annotation on a class with its probes. isNeeded then runs
 * those probes on the class and, through a provider context, on its nested members. Each probe
 * runs once respecting and once disregarding the ignored annotations. The provider context is
 * shared state: every class visited is pushed with addDeclaration and popped with dropDeclaration
 * in a finally block, so the pushes and pops stay balanced.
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
import org.jetbrains.kotlin.fir.declarations.FirNamedFunction
import org.jetbrains.kotlin.fir.declarations.FirProperty
import org.jetbrains.kotlin.fir.declarations.FirRegularClass
import org.jetbrains.kotlin.fir.declarations.FirResolvePhase
import org.jetbrains.kotlin.fir.declarations.toAnnotationClassIdSafe
import org.jetbrains.kotlin.fir.expressions.FirAnnotation
import org.jetbrains.kotlin.fir.symbols.lazyResolveToPhase
import org.jetbrains.kotlin.name.ClassId

class EnclosingExemptionProbes(
    basicCheckers: Collection<FirDeclarationChecker<FirDeclaration>>,
    functionCheckers: Collection<FirDeclarationChecker<FirFunction>>,
    callableCheckers: Collection<FirDeclarationChecker<FirCallableDeclaration>>,
    disabled: Collection<ExemptingChecker>,
) {
    class Probe(
        val checker: FirDeclarationChecker<FirDeclaration>,
        // True for the declaration kinds this checker can report on.
        val accepts: (FirDeclaration) -> Boolean,
    )

    /**
     * Each ExemptingChecker contributes one Probe under every ClassId in its
     * enclosingClassExemptions; other checkers are skipped. Under one key, probes keep
     * registration order: basic checkers first, then function checkers, then callable checkers.
     */
    private val probesByExemption: Map<ClassId, List<Probe>> = buildMap<ClassId, MutableList<Probe>> {
        fun <D : FirDeclaration> register(checkers: Collection<FirDeclarationChecker<D>>, accepts: (FirDeclaration) -> Boolean) {
            for (checker in checkers) {
                val exempting = checker as? ExemptingChecker ?: continue
                val exemptions = exempting.enclosingClassExemptions
                @Suppress("UNCHECKED_CAST")
                val probe = Probe(checker as FirDeclarationChecker<FirDeclaration>, accepts)
                for (exemption in exemptions) {
                    getOrPut(exemption) { mutableListOf() }.add(probe)
                }
            }
        }
        /**
         * Basic probes accept every declaration. A FirProperty, for example, passes the callable
         * filter but not the function filter.
         */
        register(basicCheckers) { true }
        register(functionCheckers) { it is FirFunction }
        register(callableCheckers) { it is FirCallableDeclaration }
    }

    // Enclosing-class exemptions of the disabled checkers. Such an exemption has no probes,
    // so it is always reported as redundant.
    private val disabledExemptions: Set<ClassId> = disabled.flatMapTo(HashSet()) { it.enclosingClassExemptions }

    /**
     * True only when no checker, enabled or disabled, declares an enclosing-class exemption;
     * classExemptions can then only return an empty list.
     */
    val isEmpty: Boolean get() = probesByExemption.isEmpty() && disabledExemptions.isEmpty()

    class ClassExemption(val annotation: FirAnnotation, val classId: ClassId, val probes: List<Probe>)

    // The declaration's own source annotations that are enclosing-class exemptions of a known checker.
    fun classExemptions(context: CheckerContext, declaration: FirRegularClass): List<ClassExemption> = buildList {
        for (annotation in declaration.annotations) {
            // Annotations with a missing or non-real source element are skipped, so only
            // annotations written in the source are listed.
            if (annotation.source?.kind != KtRealSourceElementKind) continue
            val classId = annotation.toAnnotationClassIdSafe(context.session) ?: continue
            val probes = probesByExemption[classId]
            // A ClassId with probes gets them even if a disabled checker also lists it. A ClassId
            // known only from disabled checkers gets an empty list, and any other annotation is
            // dropped.
            if (probes != null) add(ClassExemption(annotation, classId, probes))
            else if (classId in disabledExemptions) add(ClassExemption(annotation, classId, emptyList()))
        }
    }

    // Exemption annotations with [classId] on the members of [declaration], collected into
    // [into], recursing into nested classes. Members are lazily resolved to BODY_RESOLVE first.
    fun collectNestedExemptions(
        context: CheckerContext,
        declaration: FirRegularClass,
        classId: ClassId,
        into: MutableList<FirAnnotation>,
    ) {
        for (member in declaration.declarations) {
            // Each member, nested classes included, is resolved through bodies before
            // exemptionCandidates reads it.
            member.symbol.lazyResolveToPhase(FirResolvePhase.BODY_RESOLVE)
            for (candidate in with(context) { member.exemptionCandidates(setOf(classId)) }) {
                into.add(candidate.annotation)
            }
            if (member is FirRegularClass) {
                // The member class's own annotations with [classId] count too.
                for (annotation in member.annotations) {
                    // Only the nested class's own annotations are matched here, without the
                    // source-kind filter used in classExemptions. Deeper levels are added by the
                    // recursive call, so into fills depth-first.
                    if (annotation.toAnnotationClassIdSafe(context.session) == classId) into.add(annotation)
                }
                collectNestedExemptions(context, member, classId, into)
            }
        }
    }

    // True if one of [probes] reports something new on [declaration] or on one of its members
    // (recursively) once the [ignored] annotations are disregarded. Without a provider context
    // the members cannot be visited, so the exemption is then taken as needed.
    context(context: CheckerContext, reporter: DiagnosticReporter)
    fun isNeeded(
        declaration: FirRegularClass,
        ignored: List<FirAnnotation>,
        probes: List<Probe>,
        actual: Boolean = false,
    ): Boolean {
        // The class itself is probed first; its members are visited only when no probe reports
        // something new on it.
        if (probes.any { it.reportsNew(declaration, ignored, actual) }) return true
        val providerContext = context as? CheckerContextForProvider ?: return true
        // The class is pushed onto the shared provider context before its members are probed. The
        // finally block pops it even if a probe throws, so the caller gets back the context it
        // started with.
        val inner = providerContext.addDeclaration(declaration)
        try {
            // Calling context(...) makes inner the context parameter that membersNeed requires.
            return context(inner, reporter) { membersNeed(declaration, ignored, probes, actual) }
        } finally {
            providerContext.dropDeclaration()
        }
    }

    context(context: CheckerContextForProvider, reporter: DiagnosticReporter)
    private fun membersNeed(
        declaration: FirRegularClass,
        ignored: List<FirAnnotation>,
        probes: List<Probe>,
        actual: Boolean,
    ): Boolean {
        // Members are checked in declaration order, and the loop returns at the first member
        // needing the exemption, so later members are neither resolved nor probed. Member kinds
        // other than classes, constructors, named functions and properties always count as not
        // needing it.
        for (member in declaration.declarations) {
            val reports = when (member) {
                is FirRegularClass -> {
                    // A nested class is probed itself first. Only if that finds nothing are its
                    // members probed, under its own pushed context and depth-first.
                    member.symbol.lazyResolveToPhase(FirResolvePhase.BODY_RESOLVE)
                    probes.any { it.reportsNew(member, ignored, actual) } ||
                        run {
                            val inner = context.addDeclaration(member)
                            try {
                                context(inner, reporter) { membersNeed(member, ignored, probes, actual) }
                            } finally {
                                context.dropDeclaration()
                            }
                        }
                }
                is FirConstructor, is FirNamedFunction, is FirProperty -> {
                    member.symbol.lazyResolveToPhase(FirResolvePhase.BODY_RESOLVE)
                    probes.any { it.reportsNew(member, ignored, actual) }
                }
                else -> false
            }
            if (reports) return true
        }
        return false
    }

    // True if the probe reports something on [declaration] when the [ignored] annotations are
    // disregarded that it does not report when they are respected.
    context(context: CheckerContext, reporter: DiagnosticReporter)
    private fun Probe.reportsNew(
        declaration: FirDeclaration,
        ignored: List<FirAnnotation>,
        actual: Boolean,
    ): Boolean {
        // A probe that does not accept the declaration never runs its checker and counts as
        // reporting nothing new.
        if (!accepts(declaration)) return false
        val withExemptions = checker.probedDiagnostics(declaration, actual = actual)
        val withoutExemptions = checker.probedDiagnostics(declaration, ignored, actual = actual)
        // Only diagnostics missing from the respected run count. With a baseline of [A], an
        // ignored run of [A, B] gives true, while [A] or an empty list gives false.
        return withoutExemptions.any { it !in withExemptions }
    }
}
