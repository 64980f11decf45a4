package kotlinx.library.watchdog.fir

import kotlin.collections.HashSet
import org.jetbrains.kotlin.KtFakeSourceElementKind
import org.jetbrains.kotlin.KtRealSourceElementKind
import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.diagnostics.KtDiagnostic
import org.jetbrains.kotlin.diagnostics.reportOn
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContextForProvider
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.FirDeclarationChecker
import org.jetbrains.kotlin.fir.declarations.FirConstructor
import org.jetbrains.kotlin.fir.declarations.FirDeclaration
import org.jetbrains.kotlin.fir.declarations.FirFile
import org.jetbrains.kotlin.fir.declarations.FirMemberDeclaration
import org.jetbrains.kotlin.fir.declarations.FirProperty
import org.jetbrains.kotlin.fir.declarations.FirRegularClass
import org.jetbrains.kotlin.fir.declarations.FirResolvePhase
import org.jetbrains.kotlin.fir.declarations.FirSimpleFunction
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
 * This is the union of the three sets, so a class listed in more than one appears once.
 */
internal val allExemptions: Set<ClassId> =
    WatchdogClassIds.exemptionAnnotations + WatchdogClassIds.intentionallyWrongDslMarkerTargetsForBackwardsCompatibility +
        WatchdogClassIds.intentionallyExposedInternalApiForBackwardsCompatibility

// The expect declarations an actual declaration resolves to: its own matched expect, plus (for a
// primary-constructor property) the matched expect of its constructor, with positions remapped
// to the corresponding parameter.
@OptIn(SymbolInternals::class)
context(context: CheckerContext)
/**
 * A primary-constructor property can yield two origins: its own matched expect and its
 * constructor's.
 */
internal fun FirDeclaration.expectOrigins(): List<ExpectOrigin> = buildList {
    (this@expectOrigins.matchedExpect() as? FirMemberDeclaration)?.let { expect ->
        add(ExpectOrigin(expect, expect.exemptionCandidates(allExemptions)) { it })
    }
    (this@expectOrigins as? FirProperty)?.correspondingValueParameterFromPrimaryConstructor?.let { parameter ->
        (parameter.containingDeclarationSymbol.fir as? FirConstructor)?.let { constructor ->
            val paramIndex = constructor.valueParameters.indexOfFirst { it.symbol == parameter }
            (constructor.matchedExpect() as? FirConstructor)?.let { expect ->
                add(ExpectOrigin(expect, expect.exemptionCandidates(allExemptions)) { container ->
                    when (container) {
                        "declaration" -> "parameter:$paramIndex"
                        "return/type" -> "parameter:$paramIndex/type"
                        else -> null
                    }
                })
            }
        }
    }
}

// The expect an actual declaration implements, or null for declarations that are not actual.
@OptIn(SymbolInternals::class)
internal fun FirDeclaration.matchedExpect(): FirDeclaration? {
    val actual = this as? FirMemberDeclaration ?: return null
    // A non-actual member returns null without any expect lookup.
    if (!actual.status.isActual) return null
    val expect = actual.symbol.getSingleMatchedExpectForActualOrNull() ?: return null
    // The expect is resolved before its fir is read, so its annotations are available.
    expect.lazyResolveToPhase(FirResolvePhase.BODY_RESOLVE)
    // Only an expect of the same declaration kind counts as a match.
    val expectDeclaration = expect.fir
    val sameKind = when (this) {
        is FirRegularClass -> expectDeclaration is FirRegularClass
        is FirSimpleFunction -> expectDeclaration is FirSimpleFunction
        is FirConstructor -> expectDeclaration is FirConstructor
        is FirProperty -> expectDeclaration is FirProperty
        else -> false
    }
    // An actual type alias always lands here, because type aliases fall into the else branch.
    if (!sameKind) return null
    return expectDeclaration
}

// The probe's checker as an [ExemptingChecker].
internal val EnclosingExemptionProbes.Probe.exempting: ExemptingChecker
    get() = checker as ExemptingChecker

// Stands `declaration` up for one inner check, then takes it back down.
private inline fun <R> CheckerContextForProvider.withDeclaration(
    declaration: FirDeclaration, block: CheckerContextForProvider.() -> R,
): R {
    // The block runs on the extended context, not on the receiver.
    val nested = addDeclaration(declaration)
    // finally drops the declaration even when the block throws.
    try {
        return nested.block()
    } finally {
        dropDeclaration()
    }
}

// Identifies a reported diagnostic by factory name and source range (-1 without an element).
private fun KtDiagnostic.key(): ReportedDiagnosticKey =
    ReportedDiagnosticKey(factoryName, element?.startOffset ?: -1, element?.endOffset ?: -1)

// Which diagnostics this checker raises on [declaration] under the given probe.
context(context: CheckerContext, reporter: DiagnosticReporter)
internal fun <D : FirDeclaration> FirDeclarationChecker<D>.probedDiagnostics(
    declaration: D,
    ignored: List<FirAnnotation> = emptyList(),
    ignoredEverywhere: Set<ClassId> = emptySet(),
    actual: Boolean = false,
): Set<ReportedDiagnosticKey> {
    // Duplicate keys collapse, so repeated reports of one diagnostic count once.
    val seen = HashSet<ReportedDiagnosticKey>()
    // Null diagnostics are skipped. Collected ones do not reach the outer reporter.
    val collecting = delegatingDiagnosticReporter(reporter) { diagnostic, _ ->
        if (diagnostic != null) seen.add(diagnostic.key())
    }
    // The exemptions stay hidden only for this block.
    ExemptionProbe.probing(ignored, ignoredEverywhere, actual) {
        // Reports from this check land in the set, not in the outer reporter.
        context(context, collecting) {
            check(declaration)
        }
    }
    return seen
}

// Whether hiding [candidate], together with the candidates it covers, makes this checker raise
// anything on [declaration] that [baseline] lacks. A checker that reads exemptions on siblings
// also has [candidate]'s annotation class ignored everywhere.
context(context: CheckerContext, reporter: DiagnosticReporter)
internal fun <D : FirDeclaration> FirDeclarationChecker<D>.needs(
    declaration: D,
    candidate: ExemptionCandidate,
    candidates: List<ExemptionCandidate>,
    baseline: Set<ReportedDiagnosticKey>,
): Boolean {
    // The candidate covers same-class candidates of higher rank. Without a group it covers them in
    // any group.
    val ignored = candidates
        .filter { it === candidate || candidate.covers(it) }
        .map { it.annotation }
    // A non-ExemptingChecker receiver throws ClassCastException here.
    val ignoredEverywhere = if ((this as ExemptingChecker).readsExemptionOnSiblings)
        setOf(candidate.classId) else emptySet()
    // The candidate is needed only if something new appears. Diagnostics that vanish do not count.
    return probedDiagnostics(declaration, ignored, ignoredEverywhere)
        .any { it !in baseline }
}

// Reports [annotation] as a redundant exemption of the given kind, named by its short class name.
context(context: CheckerContext, reporter: DiagnosticReporter)
internal fun reportRedundantExemption(annotation: FirAnnotation, kind: String) {
    // An annotation whose class cannot be resolved is not reported.
    val classId = annotation.toAnnotationClassIdSafe(context.session) ?: return
    reporter.reportOn(
        annotation.source,
        WatchdogDiagnostics.REDUNDANT_EXEMPTION,
        classId.shortClassName,
        WatchdogDiagnosticMessages.parameterValueFor(WatchdogDiagnostics.REDUNDANT_EXEMPTION.name, kind),
    )
}

// Whether this is a declaration the probes model: a file, or a class, function, constructor,
// property or type alias with a real source or a property made from a constructor parameter.
internal fun FirDeclaration.hasProbedShape(): Boolean {
    // A file is always probed, whatever its source.
    if (this is FirFile) return true
    if (this !is FirRegularClass && this !is FirSimpleFunction && this !is FirConstructor
        && this !is FirProperty && this !is FirTypeAlias
    ) return false
    // A missing source gives a null kind, which matches neither accepted kind.
    val kind = source?.kind
    return kind == KtRealSourceElementKind
        || kind == KtFakeSourceElementKind.PropertyFromParameter
}

// Whether [exempting] reads this candidate's exemption on [declaration]. A top-rank candidate on a
// class does not count when the checker reads that exemption from enclosing classes.
internal fun ExemptionCandidate.isReadBy(exempting: ExemptingChecker, declaration: FirDeclaration): Boolean =
    classId in exempting.exemptions &&
        !(declaration is FirRegularClass && rank == 0 && classId in exempting.enclosingClassExemptions)

// Whether this candidate covers [other]: the same annotation class with a higher rank on [other],
// and the same group unless this candidate has none.
private fun ExemptionCandidate.covers(other: ExemptionCandidate): Boolean =
    other.rank > rank && (group == null || group === other.group)
        && classId == other.classId

// All exemption sites of this declaration and its own structural parts.
context(context: CheckerContext)
internal fun FirDeclaration.exemptionCandidates(exemptions: Set<ClassId>): List<ExemptionCandidate> {
    // The last argument is true only for a declaration without a source.
    val collector = ExemptionCandidateCollector(context.session, exemptions, source == null)
    when (val declaration = this) {
        is FirFile -> collector.annotations(declaration, "file")
        is FirRegularClass -> {
            collector.annotations(declaration, "declaration")
            collector.typeParameters(declaration.typeParameters)
            // Supertype containers follow declaration order: "supertype:0", "supertype:1", and so
            // on.
            declaration.superTypeRefs.forEachIndexed { index, type ->
                collector.types(type, container = "supertype:$index")
            }
            collector.parameters(declaration.contextParameters, "context")
        }
        is FirTypeAlias -> {
            collector.annotations(declaration, "declaration")
            collector.typeParameters(declaration.typeParameters)
            collector.types(declaration.expandedTypeRef, container = "expanded")
        }
        is FirSimpleFunction -> {
            collector.annotations(declaration, "declaration")
            collector.typeParameters(declaration.typeParameters)
            collector.types(declaration.receiverParameter?.typeRef, container = "receiver")
            collector.types(declaration.returnTypeRef, container = "return")
            collector.parameters(declaration.contextParameters, "context")
            collector.parameters(declaration.valueParameters, "parameter")
        }
        is FirConstructor -> {
            collector.annotations(declaration, "declaration")
            collector.parameters(declaration.contextParameters, "context")
            // Parameters backing primary-constructor properties are left to those properties.
            val propertyParameters = if (declaration.isPrimary) propertyParameterSymbols(declaration) else emptySet()
            // Parameters backing class properties are excluded, so they are not collected twice.
            collector.parameters(declaration.valueParameters, "parameter") { it.symbol !in propertyParameters }
        }
        is FirProperty -> {
            collector.annotations(declaration, "declaration")
            collector.typeParameters(declaration.typeParameters)
            collector.types(declaration.receiverParameter?.typeRef, container = "receiver")
            collector.parameters(declaration.contextParameters, "context")
            // A primary-constructor property's exemption sites are the parameter's, not its own.
            when (val correspondingParameter = declaration.correspondingValueParameterFromPrimaryConstructor) {
                // Only a property without a primary-constructor parameter has its return type
                // collected.
                null -> collector.types(declaration.returnTypeRef, container = "return")
                else -> collector.parameter(correspondingParameter)
            }
        }
        else -> return emptyList()
    }
    return collector.candidates
}

// Symbols of the value parameters that the constructor's class exposes as properties; empty when
// the containing class symbol is unavailable.
context(context: CheckerContext)
private fun propertyParameterSymbols(constructor: FirConstructor): Set<FirValueParameterSymbol> {
    val result = HashSet<FirValueParameterSymbol>()
    // Without a class symbol, the result is empty and every constructor parameter is collected.
    val owner = constructor.getContainingClassSymbol() as? FirClassSymbol<*>
    if (owner != null) {
        owner.processAllDeclarations(context.session) { member ->
            if (member is FirPropertySymbol) {
                // Every primary-constructor property of the class contributes its parameter.
                member.correspondingValueParameterFromPrimaryConstructor?.let { result.add(it) }
            }
        }
    }
    return result
}
