/*
 * Finds exemption annotations on expect declarations that none of the configured checkers needs,
 * and reports or records them as redundant. Probes are built once from every `ExemptingChecker` in
 * the injected collections. Each `check` call collects the expect declaration's candidates and,
 * for regular classes, its class-level exemptions. It then asks each probe that reads an
 * annotation whether removing it would surface a diagnostic, on the expect side first and on the
 * matching actuals when a reader works there. Actuals are looked up at most once per call, and
 * copies of redundant annotations on them go to the recorder.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.fir.FirModuleData
import org.jetbrains.kotlin.fir.analysis.checkers.MppCheckerKind
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContextForProvider
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.FirDeclarationChecker
import org.jetbrains.kotlin.fir.declarations.FirCallableDeclaration
import org.jetbrains.kotlin.fir.declarations.FirClass
import org.jetbrains.kotlin.fir.declarations.FirClassLikeDeclaration
import org.jetbrains.kotlin.fir.declarations.FirConstructor
import org.jetbrains.kotlin.fir.declarations.FirDeclaration
import org.jetbrains.kotlin.fir.declarations.FirFunction
import org.jetbrains.kotlin.fir.declarations.FirMemberDeclaration
import org.jetbrains.kotlin.fir.declarations.FirProperty
import org.jetbrains.kotlin.fir.declarations.FirRegularClass
import org.jetbrains.kotlin.fir.declarations.FirResolvePhase
import org.jetbrains.kotlin.fir.declarations.FirTypeAlias
import org.jetbrains.kotlin.fir.declarations.getSingleMatchedExpectForActualOrNull
import org.jetbrains.kotlin.fir.declarations.toAnnotationClassIdSafe
import org.jetbrains.kotlin.fir.declarations.utils.correspondingValueParameterFromPrimaryConstructor
import org.jetbrains.kotlin.fir.declarations.utils.isActual
import org.jetbrains.kotlin.fir.expressions.FirAnnotation
import org.jetbrains.kotlin.fir.resolve.getContainingClassSymbol
import org.jetbrains.kotlin.fir.resolve.providers.symbolProvider
import org.jetbrains.kotlin.fir.symbols.FirBasedSymbol
import org.jetbrains.kotlin.fir.symbols.lazyResolveToPhase
import org.jetbrains.kotlin.fir.symbols.impl.FirCallableSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirClassLikeSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirRegularClassSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirTypeAliasSymbol
import org.jetbrains.kotlin.name.ClassId

/**
 * Reports exemption annotations on expect declarations that no checker needs, judging them against
 * the matching actual declarations when a checker's disable lives on the actual side.
 */
internal class ExpectExemptionRedundancyChecker(
    basicCheckers: Collection<FirDeclarationChecker<FirDeclaration>>,
    functionCheckers: Collection<FirDeclarationChecker<FirFunction>>,
    callableCheckers: Collection<FirDeclarationChecker<FirCallableDeclaration>>,
    classCheckers: Collection<FirDeclarationChecker<FirClass>>,
    typeAliasCheckers: Collection<FirDeclarationChecker<FirTypeAlias>>,
    private val disabled: Collection<ExemptingChecker>,
    private val enclosing: EnclosingExemptionProbes,
    private val recorder: WatchdogDiagnosticsRecorder? = null,
    private val scopeOf: (FirModuleData) -> CheckScope = { CheckScope.ALL },
    private val platformOnly: (ExemptingChecker) -> Boolean = { false },
) : FirDeclarationChecker<FirDeclaration>(MppCheckerKind.Platform) {

    // Holds one probe per checker that implements `ExemptingChecker`, since `register` drops the
    // rest; each probe's predicate limits it to the declaration kind its collection was typed for.
    private val probes: List<EnclosingExemptionProbes.Probe> = buildList {
        register(this, basicCheckers) { true }
        register(this, functionCheckers) { it is FirFunction }
        register(this, callableCheckers) { it is FirCallableDeclaration }
        register(this, classCheckers) { it is FirClass }
        register(this, typeAliasCheckers) { it is FirTypeAlias }
    }

    // NEEDED keeps the annotation; REDUNDANT_FOR_OWNER is reported only when the scope is ALL;
    // REDUNDANT_HERE is reported in every scope that reaches the report step.
    private enum class Verdict { NEEDED, REDUNDANT_FOR_OWNER, REDUNDANT_HERE }

    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun check(declaration: FirDeclaration) {
        if (declaration !is FirMemberDeclaration) return
        if (!declaration.hasProbedShape()) return
        if (!declaration.isExpectedDeclaration()) return
        val scope = scopeOf(declaration.moduleData)
        // With scope NONE and no recorder there is nowhere to send a result, so the checker stops
        // before doing any work.
        if (scope == CheckScope.NONE && recorder == null) return
        fun reportsHere(verdict: Verdict) = scope == CheckScope.ALL || verdict == Verdict.REDUNDANT_HERE
        val candidates = declaration.exemptionCandidates(allExemptions)
        // Class-level exemptions apply only to regular classes; other declarations get an empty
        // list.
        val classExemptions = (declaration as? FirRegularClass)?.let { enclosing.classExemptions(context, it) }.orEmpty()
        // Stopping here also skips the lazy actual lookup entirely.
        if (candidates.isEmpty() && classExemptions.isEmpty()) return
        // Out of scope, reports only go to the recorder.
        val output = if (scope == CheckScope.NONE) recordingDiagnosticReporter(reporter, recorder!!, false) else reporter
        // Resolved at most once and shared by all verdicts; null if the actuals cannot be enumerated.
        val actuals: List<FirDeclaration>? by lazy { declaration.findActuals() }
        for (candidate in candidates) {
            // A null verdict means the annotation could not be judged, because nothing reads it or
            // the actuals could not be enumerated; such candidates are neither reported nor
            // recorded.
            val verdict = declaration.verdict(candidate, candidates) { actuals }
            if (verdict != null && verdict != Verdict.NEEDED) {
                if (reportsHere(verdict)) {
                    with(output) { reportRedundantExemption(candidate.annotation, candidate.kind) }
                }
                // Copies on the actuals are recorded even when the verdict is not reported here,
                // so the recorder sees REDUNDANT_FOR_OWNER results under a narrower scope.
                recordRedundantCopies(candidate, candidate.kind) { actuals }
            }
        }
        // Smart-casts to FirRegularClass for `classVerdict`; for other declarations
        // `classExemptions` is already empty.
        if (declaration !is FirRegularClass) return
        for (exemption in classExemptions) {
            val verdict = declaration.classVerdict(exemption) { actuals }
            if (verdict != null && verdict != Verdict.NEEDED) {
                if (reportsHere(verdict)) {
                    with(output) { reportRedundantExemption(exemption.annotation, "classAndMembers") }
                }
                recordRedundantClassCopies(exemption) { actuals }
            }
        }
    }

    // A set whose checkers are all platform-only is redundant here; any other set is only
    // redundant for its owner. An empty collection gives REDUNDANT_HERE, because `all` is true on
    // empty input.
    private fun redundantVerdictOf(checkers: Collection<ExemptingChecker>): Verdict =
        if (checkers.all(platformOnly)) Verdict.REDUNDANT_HERE else Verdict.REDUNDANT_FOR_OWNER

    context(context: CheckerContext, reporter: DiagnosticReporter)
    private fun FirMemberDeclaration.verdict(
        candidate: ExemptionCandidate,
        candidates: List<ExemptionCandidate>,
        actuals: () -> List<FirDeclaration>?,
    ): Verdict? {
        // A reader is a probe that accepts this declaration's kind and reads this candidate's
        // annotation.
        val readers = probes.filter { it.accepts(this) && candidate.isReadBy(it.exempting, this) }
        if (readers.isEmpty()) {
            // No probed checker reads the annotation: judge it by the disabled checkers that do, if any.
            val disabledReaders = disabled.filter { candidate.isReadBy(it, this) }
            // Disabled checkers are never probed, so an annotation read only by them is redundant
            // by definition.
            return if (disabledReaders.isEmpty()) null else redundantVerdictOf(disabledReaders)
        }
        // Any reader that still needs the annotation on the expect declaration keeps it; this test
        // runs before the actuals are ever resolved.
        if (readers.any { it.checker.needs(this, candidate, candidates, it.checker.probedDiagnostics(this)) }) return Verdict.NEEDED
        // When every reader works on the expect side, the actuals cannot change the result.
        if (readers.all { it.exempting.pairSide == PairSide.EXPECT }) return redundantVerdictOf(readers.map { it.exempting })
        // Some reader works on the actual side: the exemption is needed if any actual needs it.
        val actualDeclarations = actuals() ?: return null
        // For an actual constructor, the properties declared by the matching val parameter are
        // probed too, because the annotation can end up on them.
        val needed = actualDeclarations.any { other ->
            (listOf(other) + other.valParameterProperty(candidate)).any { probed ->
                probes.any { it.accepts(probed) && candidate.isReadBy(it.exempting, probed) && it.checker.needsOnActual(probed, candidate) }
            }
        }
        return if (needed) Verdict.NEEDED else Verdict.REDUNDANT_HERE
    }

    context(context: CheckerContext)
    // Without a recorder there is nothing to write. Null actuals are treated as none.
    private fun recordRedundantCopies(candidate: ExemptionCandidate, kind: String, actuals: () -> List<FirDeclaration>?) {
        val recorderWriter = recorder ?: return
        for (actual in actuals().orEmpty()) {
            for (probed in listOf(actual) + actual.valParameterProperty(candidate)) {
                val origins = probed.expectOrigins()
                for (copy in probed.exemptionCandidates(setOf(candidate.classId))) {
                    // An annotation on the actual counts as a copy only if one of its expect
                    // origins has an original with the same source as the candidate, so unrelated
                    // annotations of the same class are left alone.
                    val isCopy = origins.any { origin -> origin.originalsOf(copy).any { it.annotation.sameSourceAs(candidate.annotation) } }
                    if (isCopy) recorderWriter.recordCopy(probed, copy.annotation, candidate.classId, kind)
                }
            }
        }
    }

    context(context: CheckerContext)
    private fun recordRedundantClassCopies(
        exemption: EnclosingExemptionProbes.ClassExemption,
        actuals: () -> List<FirDeclaration>?,
    ) {
        val recorderWriter = recorder ?: return
        // Unlike member copies, every annotation of the exemption's class on an actual class is
        // recorded, with no origin check.
        for (actualClass in actuals().orEmpty().filterIsInstance<FirRegularClass>()) {
            for (copy in actualClass.annotations) {
                if (copy.toAnnotationClassIdSafe(context.session) == exemption.classId) {
                    recorderWriter.recordCopy(actualClass, copy, exemption.classId, "classAndMembers")
                }
            }
        }
    }

    private fun WatchdogDiagnosticsRecorder.recordCopy(actual: FirDeclaration, copy: FirAnnotation, classId: ClassId, kind: String) {
        // A copy with no source file path or no annotation source is silently skipped.
        val path = actual.symbol.sourceFilePath() ?: return
        val source = copy.source ?: return
        recordRedundantCopy(
            path,
            source,
            listOf(
                classId.shortClassName.asString(),
                WatchdogDiagnosticMessages.parameterValueFor(WatchdogDiagnostics.REDUNDANT_EXEMPTION.name, kind),
            ),
        )
    }

    /** The properties declared by the primary-constructor parameter that [candidate]'s position
     *  points at, when [this] is a constructor; otherwise none. */
    private fun FirDeclaration.valParameterProperty(candidate: ExemptionCandidate): List<FirProperty> {
        // The position has the form "parameter:<index>/<rest>"; for example "parameter:2/x" gives
        // "2/x", then "2", so index 2. A non-numeric index returns no properties.
        if (this !is FirConstructor || !candidate.position.startsWith("parameter:")) return emptyList()
        val index = candidate.position.substringAfter(':').substringBefore('/').toIntOrNull() ?: return emptyList()
        val param = valueParameters.getOrNull(index)?.symbol ?: return emptyList()
        val constructedClass = (getContainingClassSymbol() as? FirRegularClassSymbol)?.fir ?: return emptyList()
        return constructedClass.declarations
            .filterIsInstance<FirProperty>()
            .filter { it.correspondingValueParameterFromPrimaryConstructor == param }
    }

    context(context: CheckerContext, reporter: DiagnosticReporter)
    private fun FirRegularClass.classVerdict(
        exemption: EnclosingExemptionProbes.ClassExemption,
        actuals: () -> List<FirDeclaration>?,
    ): Verdict? {
        // With no probes reading the class exemption, only disabled checkers listing its class id
        // in `enclosingClassExemptions` decide; if none do, the empty set gives REDUNDANT_HERE.
        if (exemption.probes.isEmpty()) {
            return redundantVerdictOf(disabled.filter { it.enclosingClassExemptions.contains(exemption.classId) })
        }
        // Ignores the exemption itself and the nested exemptions of the same class id that
        // `collectNestedExemptions` appends, so the probe runs as if all of them were absent.
        val ignored = buildList<FirAnnotation> {
            add(exemption.annotation)
            enclosing.collectNestedExemptions(context, this@classVerdict, exemption.classId, this)
        }
        if (enclosing.isNeeded(this, ignored, exemption.probes)) return Verdict.NEEDED
        // Expect-side probes only: the verdict does not depend on the actuals.
        if (exemption.probes.all { it.exempting.pairSide == PairSide.EXPECT }) {
            return redundantVerdictOf(exemption.probes.map { it.exempting })
        }
        // Only regular actual classes are judged; if the actuals cannot be enumerated the verdict
        // is null.
        val actualClasses = (actuals() ?: return null).filterIsInstance<FirRegularClass>()
        // Also ignore the copies of the exemption the actual classes carry.
        val ignoredWithCopies = buildList<FirAnnotation> {
            addAll(ignored)
            for (actualClass in actualClasses) {
                // Each actual class's own annotations of this class id, and their nested
                // counterparts, are added so the actual is probed without any copy of the
                // exemption.
                actualClass.annotations.filterTo(this) { it.toAnnotationClassIdSafe(context.session) == exemption.classId }
                enclosing.collectNestedExemptions(context, actualClass, exemption.classId, this)
            }
        }
        val needed = actualClasses.any { enclosing.isNeeded(it, ignoredWithCopies, exemption.probes, true) }
        return if (needed) Verdict.NEEDED else Verdict.REDUNDANT_HERE
    }

    /** Whether ignoring the exemption and its copies on [actual] makes this checker report a
     *  diagnostic it does not report otherwise. */
    context(context: CheckerContext, reporter: DiagnosticReporter)
    // Compares the diagnostics the checker reports on the actual with and without the exemption;
    // any diagnostic that appears only when it is ignored means the exemption is needed.
    private fun FirDeclarationChecker<FirDeclaration>.needsOnActual(actual: FirDeclaration, candidate: ExemptionCandidate): Boolean {
        // Resolving bodies first means both probe runs see a fully resolved actual.
        actual.symbol.lazyResolveToPhase(FirResolvePhase.BODY_RESOLVE)
        val ignored = buildList<FirAnnotation> {
            add(candidate.annotation)
            actual.exemptionCandidates(setOf(candidate.classId)).mapTo(this) { it.annotation }
            // Reuses the "parameter:<index>/" position format; any other position gives a null
            // index.
            val index = candidate.position.takeIf { it.startsWith("parameter:") }
                ?.substringAfter(':')?.substringBefore('/')?.toIntOrNull()
            // A null index becomes -1, for which `getOrNull` returns null, so parameter
            // annotations are collected only for a constructor with a valid index.
            val parameter = (actual as? FirConstructor)?.valueParameters?.getOrNull(index ?: -1)
            if (parameter != null) {
                val collector = ExemptionCandidateCollector(context.session, setOf(candidate.classId), false)
                collector.parameters(listOf(parameter), "parameter")
                collector.candidates.mapTo(this) { it.annotation }
            }
        }
        // The cast holds for every caller here because probes are built only from
        // `ExemptingChecker` instances. Checkers that read the exemption on siblings have its
        // class id ignored everywhere, not only on the collected annotations.
        val ignoredEverywhere = if ((this as ExemptingChecker).readsExemptionOnSiblings) setOf(candidate.classId) else emptySet()
        val containingClass = (actual as? FirCallableDeclaration)?.getContainingClassSymbol()?.fir as? FirRegularClass
        val provider = context as? CheckerContextForProvider
        // Without a provider context, or for a declaration outside a class, the probe runs in the
        // current context.
        if (containingClass != null && provider != null) {
            // Probe the member as seen from inside its containing class.
            return provider.withDeclaration(containingClass) { inner ->
                with(inner) {
                    // Both runs use the same inner context, so any difference comes only from the
                    // ignored annotations.
                    probedDiagnostics(actual, ignored, ignoredEverywhere, true)
                        .any { it !in probedDiagnostics(actual, actual = true) }
                }
            }
        }
        return probedDiagnostics(actual, ignored, ignoredEverywhere, true)
            .any { it !in probedDiagnostics(actual, actual = true) }
    }

    /** The actual declarations matching [this]; null if they cannot be enumerated, empty if an
     *  enclosing class is actualized by a type alias. */
    context(context: CheckerContext)
    private fun FirMemberDeclaration.findActuals(): List<FirDeclaration>? {
        val symbolProvider = context.session.symbolProvider
        // Callables start from their containing class, class-likes from their outer class;
        // top-level callables give null and skip the alias check.
        val outerClassId = when (this) {
            is FirClassLikeDeclaration -> symbol.classId.outerClassId
            is FirCallableDeclaration -> getContainingClassSymbol()?.classId
        }
        // Walks outward through every enclosing class id; an actual type alias anywhere in the
        // chain means the members have no separate actual declarations.
        if (generateSequence(outerClassId) { it.outerClassId }.any { (symbolProvider.getClassLikeSymbolByClassId(it) as? FirTypeAliasSymbol)?.isActual == true }) return emptyList()
        // The session's symbol provider is asked for the same class id or callable name, and the
        // results are filtered afterwards, so expect symbols found by the same lookup are
        // discarded by `isActualOf`.
        val actualSymbols = when (this) {
            is FirClassLikeDeclaration -> listOfNotNull(symbolProvider.getClassLikeSymbolByClassId(symbol.classId))
            is FirCallableDeclaration -> {
                val containingClass = getContainingClassSymbol()
                if (containingClass == null) {
                    val callableId = symbol.callableId ?: return null
                    symbolProvider.getTopLevelCallableSymbols(callableId.packageName, callableId.callableName)
                } else {
                    // The containing class must itself resolve to an actual of the expect class;
                    // otherwise the actuals are reported as not enumerable.
                    val actualClassLike = symbolProvider.getClassLikeSymbolByClassId(containingClass.classId) ?: return null
                    if (!actualClassLike.isActualOf(containingClass)) return null
                    val actualClass = actualClassLike as? FirRegularClassSymbol ?: return null
                    // Every declaration of the actual class is a candidate here; the final filter
                    // keeps only those matched to this expect symbol.
                    actualClass.fir.declarations.map { it.symbol }
                }
            }
            else -> return null
        }
        // Finding no matching actual gives null, not an empty list, so callers treat it as
        // unknown.
        return actualSymbols.filter { it.isActualOf(symbol) }.map { it.fir }.takeIf { it.isNotEmpty() }
    }

    private fun FirBasedSymbol<*>.isActualOf(expect: FirBasedSymbol<*>): Boolean {
        val actual = when (this) {
            is FirClassLikeSymbol<*> -> isActual
            is FirCallableSymbol<*> -> isActual
            else -> false
        }
        // Non-actual symbols are rejected before any resolution is forced.
        if (!actual) return false
        // Expect/actual matching must have run before the matched expect can be read.
        lazyResolveToPhase(FirResolvePhase.EXPECT_ACTUAL_MATCHING)
        val matched = getSingleMatchedExpectForActualOrNull() ?: return false
        // Matches either by symbol equality or by identity of the underlying FIR declaration.
        return matched == expect || matched.fir === expect.fir
    }

    // The cast is unchecked; each probe's `accepts` predicate is what keeps a checker from seeing
    // declarations outside its type.
    @Suppress("UNCHECKED_CAST")
    private fun <D : FirDeclaration> register(
        list: MutableList<EnclosingExemptionProbes.Probe>,
        checkers: Collection<FirDeclarationChecker<D>>,
        accepts: (FirDeclaration) -> Boolean,
    ) {
        // Checkers that are not `ExemptingChecker` never become probes and so never influence a
        // verdict.
        checkers.forEach { checker ->
            if (checker is ExemptingChecker) {
                list.add(EnclosingExemptionProbes.Probe(checker as FirDeclarationChecker<FirDeclaration>, accepts))
            }
        }
    }
}
