package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.KtFakeSourceElementKind
import org.jetbrains.kotlin.KtRealSourceElementKind
import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.diagnostics.KtDiagnostic
import org.jetbrains.kotlin.diagnostics.KtDiagnosticWithSource
import org.jetbrains.kotlin.diagnostics.reportOn
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContextForProvider
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.FirDeclarationChecker
import org.jetbrains.kotlin.fir.declarations.FirConstructor
import org.jetbrains.kotlin.fir.declarations.FirDeclaration
import org.jetbrains.kotlin.fir.declarations.FirFile
import org.jetbrains.kotlin.fir.declarations.FirMemberDeclaration
import org.jetbrains.kotlin.fir.declarations.FirNamedFunction
import org.jetbrains.kotlin.fir.declarations.FirProperty
import org.jetbrains.kotlin.fir.declarations.FirRegularClass
import org.jetbrains.kotlin.fir.declarations.FirResolvePhase
import org.jetbrains.kotlin.fir.declarations.FirTypeAlias
import org.jetbrains.kotlin.fir.declarations.getSingleMatchedExpectForActualOrNull
import org.jetbrains.kotlin.fir.declarations.processAllDeclarations
import org.jetbrains.kotlin.fir.declarations.toAnnotationClassIdSafe
import org.jetbrains.kotlin.fir.declarations.utils.correspondingValueParameterFromPrimaryConstructor
import org.jetbrains.kotlin.fir.expressions.FirAnnotation
import org.jetbrains.kotlin.fir.resolve.getContainingClassSymbol
import org.jetbrains.kotlin.fir.symbols.SymbolInternals
import org.jetbrains.kotlin.fir.symbols.lazyResolveToPhase
import org.jetbrains.kotlin.fir.symbols.impl.FirClassSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirPropertySymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirValueParameterSymbol
import org.jetbrains.kotlin.name.ClassId

/**
 * Every annotation class that can act as an exemption, including the ones kept for backwards
 * compatibility.
 */
internal val allExemptions = WatchdogClassIds.exemptionAnnotations +
    WatchdogClassIds.intentionallyWrongDslMarkerTargetsForBackwardsCompatibility +
    WatchdogClassIds.intentionallyExposedInternalApiForBackwardsCompatibility

/**
 * The expect-side origins whose exemptions apply to this declaration: its matched expect and, for a
 * property declared in a primary constructor, the matched expect constructor, with positions mapped
 * onto the corresponding parameter.
 */
@OptIn(SymbolInternals::class)
context(context: CheckerContext)
/**
 * An actual can yield up to two origins: its own matched expect, and the matched expect of the
 * primary constructor that declares it.
 */
internal fun FirDeclaration.expectOrigins(): List<ExpectOrigin> = buildList {
    val expect = matchedExpect() as? FirMemberDeclaration
    if (expect != null) {
        // The declaration's own expect uses the identity mapping, so candidate positions stay
        // exactly as collected.
        add(ExpectOrigin(expect, expect.exemptionCandidates(allExemptions)) { it })
    }
    // This is non-null only for a property declared in a primary constructor, so any other
    // declaration never gets a constructor origin.
    val parameter = (this@expectOrigins as? FirProperty)?.correspondingValueParameterFromPrimaryConstructor
    val constructor = parameter?.containingDeclarationSymbol?.fir as? FirConstructor
    if (parameter != null && constructor != null) {
        // indexOfFirst gives -1 when no value parameter of the constructor carries this symbol.
        val index = constructor.valueParameters.indexOfFirst { it.symbol == parameter }
        val expectConstructor = constructor.matchedExpect() as? FirConstructor
        if (expectConstructor != null) {
            // With the parameter at index 2, "declaration" maps to "parameter:2" and "return/type"
            // maps to "parameter:2/type". Every other constructor position maps to null.
            add(ExpectOrigin(expectConstructor, expectConstructor.exemptionCandidates(allExemptions)) { position ->
                when (position) {
                    "declaration" -> "parameter:$index"
                    "return/type" -> "parameter:$index/type"
                    else -> null
                }
            })
        }
    }
}

/**
 * The expect-side declaration an `actual` [FirDeclaration] matches, resolved to BODY_RESOLVE, or
 * null when it is not an actual, has no single matched expect, or the expect is of another kind.
 */
@OptIn(SymbolInternals::class)
internal fun FirDeclaration.matchedExpect(): FirDeclaration? {
    // A non-member or non-actual declaration returns null before any expect lookup happens.
    if ((this as? FirMemberDeclaration)?.status?.isActual != true) return null
    val expect = symbol.getSingleMatchedExpectForActualOrNull()
        ?: return null
    // The expect is resolved to BODY_RESOLVE before its fir is read, so the exemption collector
    // sees the resolved annotations.
    expect.lazyResolveToPhase(FirResolvePhase.BODY_RESOLVE)
    val declaration = expect.fir
    val matches = when (this) {
        is FirRegularClass -> declaration is FirRegularClass
        is FirNamedFunction -> declaration is FirNamedFunction
        is FirConstructor -> declaration is FirConstructor
        is FirProperty -> declaration is FirProperty
        // Other declaration kinds are not matched.
        else -> false
    }
    // An actual whose expect is of another kind gets null. So does any actual type alias, because
    // a type alias falls into the else branch.
    return if (matches) declaration else null
}

/** The [ExemptingChecker] behind this probe. */
internal val EnclosingExemptionProbes.Probe.exempting: ExemptingChecker
    get() = checker as ExemptingChecker

/**
 * Runs [block] with [declaration] added to the context, dropping it again afterwards.
 */
internal inline fun <R> CheckerContextForProvider.withDeclaration(
    declaration: FirDeclaration,
    block: (CheckerContextForProvider) -> R,
): R {
    // The block receives the extended context that addDeclaration returns, not the receiver.
    val newContext = addDeclaration(declaration)
    // dropDeclaration runs in finally, so the declaration is removed even if the block throws.
    // This keeps adds and drops balanced.
    return try {
        block(newContext)
    } finally {
        dropDeclaration()
    }
}

private fun KtDiagnostic.key(): ReportedDiagnosticKey {
    val source = (this as? KtDiagnosticWithSource)?.element
    // Without a source element, both offsets are -1. The rendered message is part of the key, so
    // the same factory at the same range with different messages gives two keys.
    return ReportedDiagnosticKey(factoryName, source?.startOffset ?: -1, source?.endOffset ?: -1, renderMessage())
}

/**
 * The diagnostics this checker reports on [declaration] while the [ignored] annotations and every
 * exemption of the [ignoredEverywhere] classes are left out; nothing reaches [reporter] itself.
 */
context(context: CheckerContext, reporter: DiagnosticReporter)
internal fun <D : FirDeclaration> FirDeclarationChecker<D>.probedDiagnostics(
    declaration: D,
    ignored: List<FirAnnotation> = emptyList(),
    ignoredEverywhere: Set<ClassId> = emptySet(),
    actual: Boolean = false,
): Set<ReportedDiagnosticKey> {
    // This is a set, so a diagnostic reported twice with the same key counts once.
    val reported = HashSet<ReportedDiagnosticKey>()
    val interceptingReporter = delegatingDiagnosticReporter(reporter) { diagnostic, _ ->
        if (diagnostic != null) reported += diagnostic.key()
    }
    // The ignored annotations stay hidden only while this block runs.
    ExemptionProbe.probing(ignored, ignoredEverywhere, actual) {
        // The checker runs with the intercepting reporter in its context, so its reports are
        // collected here instead of being emitted.
        context(interceptingReporter) {
            check(declaration)
        }
    }
    return reported
}

/**
 * Whether the checker reports a diagnostic outside [baseline] once [candidate] and every candidate
 * it [covers] are ignored. When the checker reads exemptions on siblings, every exemption of
 * [candidate]'s class is ignored as well.
 */
context(context: CheckerContext, reporter: DiagnosticReporter)
/**
 * Covering example: a rank-0 candidate of class A with no group also pulls in A's candidates at
 * ranks 1 and 2 from any group.
 */
internal fun <D : FirDeclaration> FirDeclarationChecker<D>.needs(
    declaration: D,
    candidate: ExemptionCandidate,
    candidates: List<ExemptionCandidate>,
    baseline: Set<ReportedDiagnosticKey>,
): Boolean {
    // Per-entry absorption: the candidate itself and every candidate it covers.
    val scope = candidates.filter { it === candidate || candidate.covers(it) }
    val absorbed = scope.map { it.annotation }

    // A checker that is not an ExemptingChecker fails here with ClassCastException.
    val readsExemptionOnSiblings = (this as ExemptingChecker).readsExemptionOnSiblings
    val probed = probedDiagnostics(
        declaration,
        ignored = absorbed,
        ignoredEverywhere = if (readsExemptionOnSiblings) setOf(candidate.classId) else emptySet(),
    )
    // Only a diagnostic absent from the baseline makes the candidate needed. Diagnostics that
    // disappear do not.
    return probed.any { it !in baseline }
}

context(context: CheckerContext, reporter: DiagnosticReporter)
internal fun reportRedundantExemption(
    annotation: FirAnnotation,
    kind: String,
) {
    // If the annotation's class cannot be resolved, nothing is reported.
    val classId = annotation.toAnnotationClassIdSafe(context.session) ?: return
    reporter.reportOn(
        annotation.source,
        WatchdogDiagnostics.REDUNDANT_EXEMPTION,
        classId.shortClassName,
        WatchdogDiagnosticMessages.parameterValueFor(WatchdogDiagnostics.REDUNDANT_EXEMPTION.name, kind),
    )
}

/**
 * Whether [this] is a file, or a class, function, constructor, property or type alias whose source
 * is real or a property created from a constructor parameter.
 */
internal fun FirDeclaration.hasProbedShape(): Boolean = this is FirFile || when (this) {
    is FirRegularClass,
    is FirNamedFunction,
    is FirConstructor,
    is FirProperty,
    is FirTypeAlias -> when (source?.kind) {
        // A null source gives a null kind. That, and any fake source other than
        // PropertyFromParameter, returns false.
        KtRealSourceElementKind,
        KtFakeSourceElementKind.PropertyFromParameter,
            -> true
        else -> false
    }
    else -> false
}

/** Whether [exempting] reads this candidate's annotation on [declaration]. A rank-0 candidate on a
 * class is not counted when the checker takes that exemption from the enclosing class. */
internal fun ExemptionCandidate.isReadBy(exempting: ExemptingChecker, declaration: FirDeclaration): Boolean =
    classId in exempting.exemptions &&
        (declaration !is FirRegularClass || rank != 0 || classId !in exempting.enclosingClassExemptions)

/** Whether this candidate covers [other]: the same class at a higher rank of [other], in the same
 * group, or in any group when this candidate has none. */
private fun ExemptionCandidate.covers(other: ExemptionCandidate): Boolean =
    other.rank > rank && (group == null || group === other.group) && classId == other.classId

context(context: CheckerContext)
internal fun FirDeclaration.exemptionCandidates(
    exemptions: Set<ClassId>,
): List<ExemptionCandidate> {
    // The third argument is true exactly when this declaration has no source.
    val collector = ExemptionCandidateCollector(context.session, exemptions, source == null)
    when (this) {
        is FirFile -> collector.annotations(this, "file")
        is FirRegularClass -> {
            collector.annotations(this, "declaration")
            collector.typeParameters(typeParameters)
            // Supertypes are numbered in declaration order: "supertype:0", "supertype:1", and so
            // on.
            superTypeRefs.forEachIndexed { index, type -> collector.types(type, position = "supertype:$index") }
            collector.parameters(contextParameters, "context")
        }
        is FirTypeAlias -> {
            collector.annotations(this, "declaration")
            collector.typeParameters(typeParameters)
            collector.types(expandedTypeRef, position = "expanded")
        }
        is FirNamedFunction -> {
            collector.annotations(this, "declaration")
            collector.typeParameters(typeParameters)
            collector.types(receiverParameter?.typeRef, position = "receiver")
            collector.types(returnTypeRef, position = "return")
            collector.parameters(contextParameters, "context")
            collector.parameters(valueParameters, "parameter")
        }
        is FirConstructor -> {
            collector.annotations(this, "declaration")
            collector.parameters(contextParameters, "context")
            // Parameters that declare watched properties are collected through those properties.
            val propertyParameters = if (isPrimary) propertyParameterSymbols(context, this) else emptySet()
            // Parameters that back watched properties are skipped here, so each site is collected
            // only once.
            collector.parameters(valueParameters, "parameter") { it.symbol !in propertyParameters }
        }
        is FirProperty -> {
            val parameterOrigin = correspondingValueParameterFromPrimaryConstructor
            // A property declared in the primary constructor and not watched itself is collected with the constructor.
            if (parameterOrigin != null && !isWatchedPublicSourceApi()) return emptyList()
            // Only a watched property, or one not declared in a primary constructor, gets here.
            collector.annotations(this, "declaration")
            collector.typeParameters(typeParameters)
            collector.types(receiverParameter?.typeRef, position = "receiver")
            collector.parameters(contextParameters, "context")
            // A property declared in the primary constructor is collected through its parameter.
            if (parameterOrigin != null) collector.parameter(parameterOrigin)
            else collector.types(returnTypeRef, position = "return")
        }
        else -> return emptyList()
    }
    // The candidates come out in collection order: declaration annotations first, then structural
    // parts.
    return collector.candidates
}

private fun propertyParameterSymbols(
    context: CheckerContext,
    constructor: FirConstructor,
): Set<FirValueParameterSymbol> {
    // Only primary-constructor properties that are watched public source API are added. An
    // unavailable class symbol leaves the set empty.
    val result = HashSet<FirValueParameterSymbol>()
    (constructor.getContainingClassSymbol() as? FirClassSymbol<*>)?.processAllDeclarations(context.session) { declaration ->
        if (declaration is FirPropertySymbol) declaration.correspondingValueParameterFromPrimaryConstructor
            ?.takeIf { with(context) { declaration.fir.isWatchedPublicSourceApi() } }?.let(result::add)
    }
    return result
}
