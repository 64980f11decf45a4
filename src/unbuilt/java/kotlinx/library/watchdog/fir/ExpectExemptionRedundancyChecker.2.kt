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
import org.jetbrains.kotlin.fir.expressions.FirAnnotation
import org.jetbrains.kotlin.fir.resolve.getContainingClassSymbol
import org.jetbrains.kotlin.fir.resolve.providers.symbolProvider
import org.jetbrains.kotlin.fir.symbols.FirBasedSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirCallableSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirClassLikeSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirRegularClassSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirTypeAliasSymbol
import org.jetbrains.kotlin.fir.symbols.lazyResolveToPhase
import org.jetbrains.kotlin.name.ClassId

/**
 * Reports a [WatchdogDiagnostics.REDUNDANT_EXEMPTION] on an `expect` declaration whose exemption
 * no reading checker needs: neither on the `expect` declaration itself nor, where the readers
 * depend on the actual side, on any of its `actual` declarations. Class-level exemptions covering
 * the class and its members are judged the same way.
 *
 * With a [recorder], the matching copies of a redundant exemption on the `actual` declarations are
 * recorded as well; with [scopeOf] = [CheckScope.NONE] reports go through the recorder only.
 */
class ExpectExemptionRedundancyChecker(
    /** Single-declaration checkers, enrolled for every probed shape. */
    basicCheckers: Collection<FirDeclarationChecker<FirDeclaration>>,
    functionCheckers: Collection<FirDeclarationChecker<FirFunction>>,
    callableCheckers: Collection<FirDeclarationChecker<FirCallableDeclaration>>,
    classCheckers: Collection<FirDeclarationChecker<FirClass>>,
    typeAliasCheckers: Collection<FirDeclarationChecker<FirTypeAlias>>,
    /** Disabled checkers: an exemption read only by them is redundant. */
    private val disabled: Collection<ExemptingChecker>,
    private val enclosing: EnclosingExemptionProbes,
    /** Records redundant copies on actual declarations and the reports of a [CheckScope.NONE] module. */
    private val recorder: WatchdogDiagnosticsRecorder? = null,
    /** Reporting scope per owning module data: default = report everywhere. */
    private val scopeOf: (FirModuleData) -> CheckScope = { CheckScope.ALL },
    /** Whether an exempting checker runs on platform modules only: an exemption read solely by
     *  such checkers is redundant here, otherwise only for its owner. */
    private val platformOnly: (ExemptingChecker) -> Boolean = { false },
) : FirDeclarationChecker<FirDeclaration>(MppCheckerKind.Platform) {
    // REDUNDANT_FOR_OWNER is reported only under CheckScope.ALL, while REDUNDANT_HERE is reported
    // under any scope; under NONE every report goes through the recorder.
    private enum class Verdict { NEEDED, REDUNDANT_FOR_OWNER, REDUNDANT_HERE }

    // A checker listed in several collections gets one probe per collection, each with its own
    // shape filter; basic checkers accept every declaration.
    private val probes = buildList {
        register(basicCheckers) { true }
        register(functionCheckers) { it is FirFunction }
        register(callableCheckers) { it is FirCallableDeclaration }
        register(classCheckers) { it is FirClass }
        register(typeAliasCheckers) { it is FirTypeAlias }
    }

    private fun <D : FirDeclaration> MutableList<EnclosingExemptionProbes.Probe>.register(
        checkers: Collection<FirDeclarationChecker<D>>,
        accepts: (FirDeclaration) -> Boolean,
    ) {
        for (checker in checkers) {
            // Checkers that are not ExemptingChecker read no exemption, so they can never make one
            // needed and are not probed.
            if (checker !is ExemptingChecker) continue
            add(EnclosingExemptionProbes.Probe(checker, accepts))
        }
    }

    override fun check(context: CheckerContext, reporter: DiagnosticReporter, declaration: FirDeclaration) {
        if (declaration !is FirMemberDeclaration) return
        // Only expect member declarations whose shape some probe accepts are judged.
        if (!hasProbedShape(declaration) || !isExpectedDeclaration(context, declaration)) return

        val scope = scopeOf(declaration.moduleData)
        // Without reporting and without a recorder there is nothing to do.
        if (scope == CheckScope.NONE && recorder == null) return

        val candidates = exemptionCandidates(context, declaration, allExemptions)
        val classCandidate = (declaration as? FirRegularClass)?.let {
            enclosing.classExemptions(context, it)
        }
        // Returning here avoids the actual lookup when there is nothing to judge.
        if (candidates.isEmpty() && classCandidate.isNullOrEmpty()) return

        val output = if (scope == CheckScope.NONE) {
            // The `!!` holds because a NONE scope without a recorder returned above.
            recordingDiagnosticReporter(reporter, recorder!!, false)
        } else {
            reporter
        }
        // Lazy: the actuals are looked up only when a verdict needs them.
        val actuals by lazy { findActuals(context, declaration) }

        // NONE never reports REDUNDANT_FOR_OWNER, and ALL reports both redundant verdicts.
        fun reportsHere(scope: CheckScope, verdict: Verdict) =
            scope == CheckScope.ALL || verdict == Verdict.REDUNDANT_HERE

        for (candidate in candidates) {
            // A null verdict means the candidate can't be judged, so it is neither reported nor
            // recorded.
            val verdict = verdict(context, reporter, declaration, candidate, candidates) { actuals } ?: continue
            if (verdict == Verdict.NEEDED) continue
            if (reportsHere(scope, verdict)) {
                reportRedundantExemption(context, output, candidate.annotation, candidate.kind)
            }
            // Copies are recorded even when the report itself is suppressed for this scope.
            recordRedundantCopies(context, candidate, candidate.kind) { actuals }
        }
        if (declaration is FirRegularClass) for (exemption in classCandidate.orEmpty()) {
            val verdict = classVerdict(context, reporter, declaration, exemption) { actuals } ?: continue
            if (verdict == Verdict.NEEDED) continue
            if (reportsHere(scope, verdict)) {
                reportRedundantExemption(context, output, exemption.annotation, "classAndMembers")
            }
            recordRedundantClassCopies(context, exemption) { actuals }
        }
    }

    /** Redundant here when every given checker is platform-only, otherwise redundant for the owner. */
    private fun redundantVerdictOf(checkers: Collection<ExemptingChecker>): Verdict =
        if (checkers.all { platformOnly(it) }) Verdict.REDUNDANT_HERE else Verdict.REDUNDANT_FOR_OWNER

    /** The verdict on a member-level candidate, or null when nothing can judge it. */
    private fun verdict(
        context: CheckerContext,
        reporter: DiagnosticReporter,
        declaration: FirMemberDeclaration,
        candidate: ExemptionCandidate,
        candidates: List<ExemptionCandidate>,
        actuals: () -> List<FirDeclaration>?,
    ): Verdict? {
        val readers = probes.filter {
            it.accepts(declaration) && isReadBy(candidate, it.exempting, declaration)
        }
        if (readers.isEmpty()) {
            // No probe reads the candidate: only disabled checkers can make it redundant.
            val disabledReaders = disabled.filter { isReadBy(candidate, it, declaration) }
            // With no active reader, only disabled readers can make the candidate redundant.
            // Without them the candidate is left alone.
            return if (disabledReaders.isEmpty()) null else redundantVerdictOf(disabledReaders)
        }
        // A reader that needs the candidate on the expect declaration decides.
        if (readers.any {
                needs(context, reporter, it.checker, declaration, candidate, candidates,
                        context.probedDiagnostics(reporter, it.checker, declaration))
            }
        ) return Verdict.NEEDED
        // Readers that look only at the expect side make the actuals irrelevant.
        if (readers.all { it.exempting.pairSide == PairSide.EXPECT }) {
            return redundantVerdictOf(readers.map { it.exempting })
        }
        // Null actuals leave the candidate unjudged. An empty list, used inside an actual
        // typealias, yields REDUNDANT_HERE because nothing can read the candidate there.
        val list = actuals.invoke() ?: return null
        val read = list.any { actual ->
            // A parameter candidate on an actual constructor is also probed on its property.
            (listOf(actual) + valParameterProperty(actual, candidate)).any { probed ->
                probes.any { it.accepts(probed)
                    && isReadBy(candidate, it.exempting, probed)
                    && needsOnActual(context, reporter, it.checker, probed, candidate)
                }
            }
        }
        // No actual needs the candidate either, so it is redundant regardless of platformOnly.
        return if (read) Verdict.NEEDED else Verdict.REDUNDANT_HERE
    }

    /** Records the copies of a redundant candidate on the actual declarations that originate from it. */
    private fun recordRedundantCopies(
        context: CheckerContext,
        candidate: ExemptionCandidate,
        kind: String,
        actuals: () -> List<FirDeclaration>?,
    ) {
        val recorder = recorder ?: return
        for (actual in actuals() ?: emptyList()) {
            for (probed in listOf(actual) + valParameterProperty(actual, candidate)) {
                val origins = expectOrigins(context, probed)
                for (copy in exemptionCandidates(context, probed, setOf(candidate.classId))) {
                    // Only copies whose expect origin has the same source as the candidate are
                    // recorded. Other annotations of the same class stay untouched.
                    if (origins.none { origin ->
                            origin.originalsOf(copy).any { sameSourceAs(it.annotation, candidate.annotation) }
                        }) continue
                    recordCopy(recorder, probed, copy.annotation, candidate.classId, kind)
                }
            }
        }
    }

    /** Records the copies of a redundant class exemption on the actual classes. */
    private fun recordRedundantClassCopies(
        context: CheckerContext,
        exemption: EnclosingExemptionProbes.ClassExemption,
        actuals: () -> List<FirDeclaration>?,
    ) {
        val recorder = recorder ?: return
        // Copies on typealias actuals are not recorded.
        for (actualClass in (actuals() ?: emptyList()).filterIsInstance<FirRegularClass>()) {
            for (copy in actualClass.annotations) {
                if (copy.toAnnotationClassIdSafe(context.session) == exemption.classId) {
                    recordCopy(recorder, actualClass, copy, exemption.classId, "classAndMembers")
                }
            }
        }
    }

    /** Records one copy at its source, skipped when the file or the source is unknown. */
    private fun recordCopy(
        recorder: WatchdogDiagnosticsRecorder,
        actual: FirDeclaration,
        copy: FirAnnotation,
        classId: ClassId,
        kind: String,
    ) {
        // Copies without a known file or source position are skipped without a record.
        val file = sourceFilePath(actual.symbol) ?: return
        val offset = copy.source ?: return
        recorder.recordRedundantCopy(
            file,
            offset,
            listOf(
                classId.shortClassName.asString(),
                WatchdogDiagnosticMessages.parameterValueFor(
                    WatchdogDiagnostics.REDUNDANT_EXEMPTION.name, kind,
                ),
            ),
        )
    }

    /** The properties of the constructed class backed by the constructor parameter a
     *  parameter-positioned candidate sits on; empty otherwise. */
    private fun valParameterProperty(declaration: FirDeclaration, candidate: ExemptionCandidate): List<FirProperty> {
        if (declaration !is FirConstructor || !candidate.position.startsWith("parameter:")) return emptyList()
        // The position is "parameter:<index>/...", so "parameter:2/x" gives index 2. A non-numeric
        // index yields no properties.
        val index = candidate.position.substringAfter(':').substringBefore('/').toIntOrNull() ?: return emptyList()
        val parameter = declaration.valueParameters.getOrNull(index)?.symbol ?: return emptyList()
        val constructedClass = (declaration.getContainingClassSymbol() as? FirRegularClassSymbol)?.fir
            ?: return emptyList()
        return constructedClass.declarations
            .filterIsInstance<FirProperty>()
            .filter { it.correspondingValueParameterFromPrimaryConstructor == parameter }
    }

    /** Class-level analogue of [verdict]: the class exemption together with its nested same-class
     *  exemptions is ignored while the probes look for diagnostics on the class and its actuals. */
    private fun classVerdict(
        context: CheckerContext,
        reporter: DiagnosticReporter,
        declaration: FirRegularClass,
        exemption: EnclosingExemptionProbes.ClassExemption,
        actuals: () -> List<FirDeclaration>?,
    ): Verdict? {
        // With no probes, only disabled checkers that list this class ID decide. If none do, `all`
        // over an empty list is true and the verdict is REDUNDANT_HERE.
        if (exemption.probes.isEmpty()) {
            return redundantVerdictOf(
                disabled.filter { it.enclosingClassExemptions.contains(exemption.classId) },
            )
        }
        // Nested exemptions of the same class are ignored as well, so a nested copy cannot hide
        // that the class-level one is unneeded.
        val ignored = buildList {
            add(exemption.annotation)
            enclosing.collectNestedExemptions(context, declaration, exemption.classId, this)
        }
        if (enclosing.isNeeded(context, reporter, declaration, ignored, exemption.probes)) return Verdict.NEEDED
        if (exemption.probes.all { it.exempting.pairSide == PairSide.EXPECT }) {
            return redundantVerdictOf(exemption.probes.map { it.exempting })
        }
        // Typealias actuals are dropped. If none remain, `any` below is false and the verdict is
        // REDUNDANT_HERE.
        val actualClasses = (actuals.invoke() ?: return null).filterIsInstance<FirRegularClass>()
        // The copies on the actual classes are ignored as well.
        val ignoredWithCopies = buildList {
            addAll(ignored)
            // Each actual class contributes its own copies and nested same-class exemptions, so
            // none of them can stand in for the ignored expect exemption.
            for (actualClass in actualClasses) {
                actualClass.annotations.filterTo(this) {
                    it.toAnnotationClassIdSafe(context.session) == exemption.classId
                }
                enclosing.collectNestedExemptions(context, actualClass, exemption.classId, this)
            }
        }
        val needed = actualClasses.any {
            enclosing.isNeeded(context, reporter, it, ignoredWithCopies, exemption.probes, true)
        }
        return if (needed) Verdict.NEEDED else Verdict.REDUNDANT_HERE
    }

    /** Whether ignoring the candidate and its copies on an actual declaration makes the checker
     *  report diagnostics it doesn't report otherwise. */
    private fun needsOnActual(
        context: CheckerContext,
        reporter: DiagnosticReporter,
        checker: FirDeclarationChecker<FirDeclaration>,
        actual: FirDeclaration,
        candidate: ExemptionCandidate,
    ): Boolean {
        // The actual is resolved to bodies first so the probes see the same resolved code a normal
        // check run would.
        actual.symbol.lazyResolveToPhase(FirResolvePhase.BODY_RESOLVE)
        // The candidate, its copies on the actual and those on the matching constructor parameter.
        val ignored = buildList {
            add(candidate.annotation)
            addAll(exemptionCandidates(context, actual, setOf(candidate.classId)).map { it.annotation })
            val position = candidate.position
            val parameterIndex = if (position.startsWith("parameter:")) {
                position.substringAfter(':').substringBefore('/').toIntOrNull()
            } else null
            (actual as? FirConstructor)?.valueParameters?.getOrNull(parameterIndex ?: -1)?.let { parameter ->
                val collector = ExemptionCandidateCollector(context.session, setOf(candidate.classId), false)
                collector.parameters(listOf(parameter), "parameter")
                addAll(collector.candidates.map { it.annotation })
            }
        }
        // The cast holds because every probe is built in register, which keeps only
        // ExemptingChecker instances.
        val ignoredSiblings = if ((checker as ExemptingChecker).readsExemptionOnSiblings) setOf(candidate.classId) else emptySet()
        // Members are probed with their containing class added to the context.
        val enclosingCtx =
            (actual as? FirCallableDeclaration)
                ?.getContainingClassSymbol()?.fir as? FirRegularClass
        val provider = context as? CheckerContextForProvider
        return if (enclosingCtx != null && provider != null) {
            // The containing class is pushed for the probe. The finally block pops it again even
            // if probing throws, keeping the context stack balanced.
            val tmpContext = provider.addDeclaration(enclosingCtx)
            try {
                val foregroundTmp =
                    tmpContext.probedDiagnostics(reporter, checker, actual, ignored, ignoredSiblings, true)
                // The exemption is needed only if probing with it ignored produces a diagnostic
                // that the normal probe does not.
                foregroundTmp.any { it !in tmpContext.probedDiagnostics(reporter, checker, actual, isMetadataContext = true) }
            } finally {
                provider.dropDeclaration()
            }
        } else {
            val foreground =
                context.probedDiagnostics(reporter, checker, actual, ignored, ignoredSiblings, true)
            foreground.any { it !in context.probedDiagnostics(reporter, checker, actual, isMetadataContext = true) }
        }
    }

    /**
     * The actual declarations of this expect declaration, an empty list when an enclosing class is
     * an actual typealias, or null when none are found.
     */
    private fun findActuals(context: CheckerContext, declaration: FirMemberDeclaration): List<FirDeclaration>? {
        val provider = context.session.symbolProvider
        val outerClassId = when (declaration) {
            is FirClassLikeDeclaration -> declaration.symbol.classId.outerClassId
            is FirCallableDeclaration -> declaration.getContainingClassSymbol()?.classId
        }
        // Walks from the nearest outer class outwards. If any of them is an actual typealias, its
        // members have no actual declarations to compare.
        val insideActualTypeAlias = generateSequence(outerClassId, ClassId::getOuterClassId)
            .any { enclosingClassId ->
                (provider.getClassLikeSymbolByClassId(enclosingClassId) as? FirTypeAliasSymbol)?.rawStatus?.isActual == true
            }
        if (insideActualTypeAlias) return emptyList()
        val actualSymbols: List<FirBasedSymbol<*>> = when (declaration) {
            is FirClassLikeDeclaration -> {
                provider.getClassLikeSymbolByClassId(declaration.symbol.classId)
                    .let(::listOfNotNull)
            }
            is FirCallableDeclaration -> {
                val containing = declaration.getContainingClassSymbol()
                if (containing == null) {
                    // Top-level: same package, same name.
                    val id = declaration.symbol.callableId ?: return null
                    provider.getTopLevelCallableSymbols(id.packageName, id.callableName)
                } else {
                    // Member: the declarations of the containing class's actual.
                    val classLike = provider.getClassLikeSymbolByClassId(containing.classId)
                        ?: return null
                    // The class found under the same ID must be the actual of this member's
                    // containing expect class; otherwise the member is not judged.
                    if (!isActualOf(classLike, containing)) return null
                    val inActual = classLike as? FirRegularClassSymbol ?: return null
                    inActual.fir.declarations.map { it.symbol }
                }
            }
        }
        val actuals = actualSymbols
            .filter { isActualOf(it, declaration.symbol) }
            .map { it.fir }
        // Null rather than empty, so callers skip the verdict instead of calling the exemption
        // redundant.
        return actuals.ifEmpty { null }
    }

    private fun isActualOf(symbol: FirBasedSymbol<*>, expect: FirBasedSymbol<*>): Boolean {
        val isActuallyActual = when (symbol) {
            is FirClassLikeSymbol<*> -> symbol.rawStatus.isActual
            is FirCallableSymbol<*> -> symbol.rawStatus.isActual
            else -> false
        }
        if (!isActuallyActual) return false
        // The matched expect is read only after expect/actual matching has been resolved for this
        // symbol.
        symbol.lazyResolveToPhase(FirResolvePhase.EXPECT_ACTUAL_MATCHING)
        val matched = symbol.getSingleMatchedExpectForActualOrNull() ?: return false
        // Equality is accepted either between the symbols or between their fir declarations.
        return matched == expect || matched.fir == expect.fir
    }
}
