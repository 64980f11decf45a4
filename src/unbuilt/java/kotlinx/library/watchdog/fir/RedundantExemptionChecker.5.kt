/*
 * Decides whether an exemption annotation is still needed by running a declaration checker again
 * with some exemptions ignored and comparing what it would report against a baseline set of
 * diagnostic keys. exemptionCandidates gathers the annotated positions on a declaration through
 * ExemptionCandidateCollector. matchedExpect and expectOrigins add candidates from the expect side
 * of an actual declaration. probedDiagnostics runs a checker inside ExemptionProbe.probing and
 * records keys instead of reporting them. needs compares one such probe with the baseline, and
 * reportRedundantExemption emits REDUNDANT_EXEMPTION for an annotation.
 */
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
import org.jetbrains.kotlin.fir.declarations.utils.isActual
import org.jetbrains.kotlin.fir.expressions.FirAnnotation
import org.jetbrains.kotlin.fir.resolve.getContainingClassSymbol
import org.jetbrains.kotlin.fir.symbols.lazyResolveToPhase
import org.jetbrains.kotlin.fir.symbols.impl.FirClassSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirPropertySymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirValueParameterSymbol
import org.jetbrains.kotlin.name.ClassId

/**
 * Union of the three exemption sets in WatchdogClassIds, used by expectOrigins when it collects
 * candidates on the expect side.
 */
internal val allExemptions: Set<ClassId> =
    WatchdogClassIds.exemptionAnnotations +
        WatchdogClassIds.intentionallyWrongDslMarkerTargetsForBackwardsCompatibility +
        WatchdogClassIds.intentionallyExposedInternalApiForBackwardsCompatibility

/**
 * Expect-side declarations whose exemption candidates also apply to this actual declaration,
 * each with a mapping from the expect-side candidate position to the position on this declaration.
 */
context(context: CheckerContext)
/**
 * Gives at most two origins. The directly matched expect declaration keeps every position
 * unchanged. A property that comes from a primary constructor parameter instead uses the matched
 * expect constructor, so a property backed by parameter 1 maps "declaration" to "parameter:1" and
 * "return/type" to "parameter:1/type". Every other position maps to null.
 */
internal fun FirDeclaration.expectOrigins(): List<ExpectOrigin> = buildList {
    (matchedExpect() as? FirMemberDeclaration)?.let { expect ->
        add(ExpectOrigin(expect, expect.exemptionCandidates(allExemptions)) { it })
    }
    (this@expectOrigins as? FirProperty)?.correspondingValueParameterFromPrimaryConstructor?.let { parameter ->
        (parameter.containingDeclarationSymbol.fir as? FirConstructor)?.let { constructor ->
            val index = constructor.valueParameters.indexOfFirst { it.symbol == parameter }
            (constructor.matchedExpect() as? FirConstructor)?.let { expectConstructor ->
                // A property declared in the primary constructor maps onto the matching expect constructor parameter.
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
}

internal fun FirDeclaration.matchedExpect(): FirDeclaration? {
    // Only actual member declarations have an expect counterpart, so anything else returns null.
    if ((this as? FirMemberDeclaration)?.isActual != true) return null
    val expect = (this as FirMemberDeclaration).symbol.getSingleMatchedExpectForActualOrNull() ?: return null
    // Resolve the expect side to body resolution before reading its fir, so that its annotations
    // and type references are resolved when candidates are collected from it.
    expect.lazyResolveToPhase(FirResolvePhase.BODY_RESOLVE)
    val fir = expect.fir
    // A match of another FIR kind gives null, and so does any actual kind not listed here, such as
    // a type alias.
    val sameKind = when (this) {
        is FirRegularClass -> fir is FirRegularClass
        is FirNamedFunction -> fir is FirNamedFunction
        is FirConstructor -> fir is FirConstructor
        is FirProperty -> fir is FirProperty
        else -> false
    }
    return fir.takeIf { sameKind }
}

/**
 * Casts without checking, so a probe whose checker is not an ExemptingChecker throws
 * ClassCastException.
 */
internal val EnclosingExemptionProbes.Probe.exempting: ExemptingChecker
    get() = checker as ExemptingChecker

/**
 * Pushes the declaration onto the provider context for the block, and pops it in finally so the
 * context stays balanced even when the block throws.
 */
private inline fun <R> CheckerContextForProvider.withDeclaration(
    declaration: FirDeclaration,
    block: (CheckerContextForProvider) -> R,
): R {
    val inner = addDeclaration(declaration)
    try {
        return block(inner)
    } finally {
        dropDeclaration()
    }
}

/**
 * Identifies a diagnostic by factory name and source range. A diagnostic without a source element
 * gets -1 for both offsets, so such diagnostics from one factory collapse into a single key.
 */
private fun KtDiagnostic.key(): ReportedDiagnosticKey {
    val element = (this as? KtDiagnosticWithSource)?.element
    return ReportedDiagnosticKey(factoryName, element?.startOffset ?: -1, element?.endOffset ?: -1)
}

/** Runs the checker with the given exemptions ignored and collects what it reports instead of reporting it. */
context(context: CheckerContext, reporter: DiagnosticReporter)
internal fun <D : FirDeclaration> FirDeclarationChecker<D>.probedDiagnostics(
    declaration: D,
    ignored: List<FirAnnotation> = emptyList(),
    ignoredEverywhere: Set<ClassId> = emptySet(),
    actual: Boolean = false,
): Set<ReportedDiagnosticKey> {
    // A set, so a diagnostic reported twice at the same range by the same factory counts once.
    val reported = HashSet<ReportedDiagnosticKey>()
    // The handler only records keys and does not forward them to the outer reporter.
    val collecting = delegatingDiagnosticReporter(reporter) { diagnostic, _ ->
        if (diagnostic != null) reported.add(diagnostic.key())
    }
    // The checker runs with the collecting reporter as its context reporter, while
    // ExemptionProbe.probing applies the ignored annotations, the class ids ignored everywhere and
    // the actual flag.
    ExemptionProbe.probing(ignored, ignoredEverywhere, actual) {
        context(context, collecting) {
            check(declaration)
        }
    }
    return reported
}

/** Whether ignoring the candidate (and the candidates it covers) makes the checker report something new. */
context(context: CheckerContext, reporter: DiagnosticReporter)
internal fun <D : FirDeclaration> FirDeclarationChecker<D>.needs(
    declaration: D,
    candidate: ExemptionCandidate,
    candidates: List<ExemptionCandidate>,
    baseline: Set<ReportedDiagnosticKey>,
): Boolean {
    // Ignores the candidate and every candidate it covers. For example, a rank-0 candidate with no
    // group covers a rank-1 candidate with the same class id, so ignoring the outer one also
    // ignores the nested one.
    val ignored = candidates.filter { it === candidate || candidate.covers(it) }.map { it.annotation }
    val ignoredEverywhere =
        if ((this as ExemptingChecker).readsExemptionOnSiblings) setOf(candidate.classId) else emptySet()
    // True as soon as any probed key is absent from the baseline. Diagnostics that disappear do
    // not count.
    return probedDiagnostics(declaration, ignored, ignoredEverywhere).any { it !in baseline }
}

context(context: CheckerContext, reporter: DiagnosticReporter)
internal fun reportRedundantExemption(annotation: FirAnnotation, kind: String) {
    // Nothing is reported when the annotation's class id cannot be resolved in this session.
    val classId = annotation.toAnnotationClassIdSafe(context.session) ?: return
    reportOn(
        annotation.source,
        WatchdogDiagnostics.REDUNDANT_EXEMPTION,
        classId.shortClassName,
        WatchdogDiagnosticMessages.parameterValueFor(WatchdogDiagnostics.REDUNDANT_EXEMPTION.name, kind),
    )
}

/**
 * Files always qualify. Otherwise only classes, named functions, constructors, properties and type
 * aliases qualify, and only when written in source or, for properties, when generated from a
 * constructor parameter.
 */
internal fun FirDeclaration.hasProbedShape(): Boolean {
    if (this is FirFile) return true
    if (this !is FirRegularClass && this !is FirNamedFunction && this !is FirConstructor &&
        this !is FirProperty && this !is FirTypeAlias
    ) {
        return false
    }
    val sourceKind = source?.kind
    return sourceKind == KtRealSourceElementKind || sourceKind == KtFakeSourceElementKind.PropertyFromParameter
}

/**
 * A checker reads the candidate when its class id is among the checker's exemptions. The exception
 * is a rank-0 candidate on a class whose class id is one of the checker's enclosing-class
 * exemptions.
 */
internal fun ExemptionCandidate.isReadBy(exempting: ExemptingChecker, declaration: FirDeclaration): Boolean =
    classId in exempting.exemptions &&
        (declaration !is FirRegularClass || rank != 0 || classId !in exempting.enclosingClassExemptions)

private fun ExemptionCandidate.covers(other: ExemptionCandidate): Boolean =
    other.rank > rank && (group == null || group === other.group) && classId == other.classId

context(context: CheckerContext)
internal fun FirDeclaration.exemptionCandidates(exemptions: Set<ClassId>): List<ExemptionCandidate> {
    // The last argument tells the collector whether the declaration has no source element.
    val collector = ExemptionCandidateCollector(context.session, exemptions, source == null)
    // Each kind records its annotated positions under fixed labels such as "declaration",
    // "supertype:0", "receiver", "return" or "parameter". Any other kind of declaration yields an
    // empty list.
    when (this) {
        is FirFile -> collector.annotations(this, "file")
        is FirRegularClass -> {
            collector.annotations(this, "declaration")
            collector.typeParameters(typeParameters)
            superTypeRefs.forEachIndexed { index, it -> collector.types(it, position = "supertype:$index") }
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
            // Parameters that declare properties are handled through the properties themselves.
            val propertyParameters = if (isPrimary) propertyParameterSymbols(this) else emptySet()
            collector.parameters(valueParameters, "parameter") { it.symbol !in propertyParameters }
        }
        is FirProperty -> {
            collector.annotations(this, "declaration")
            collector.typeParameters(typeParameters)
            collector.types(receiverParameter?.typeRef, position = "receiver")
            collector.parameters(contextParameters, "context")
            // A property backed by a constructor parameter collects candidates from that parameter
            // in place of its return type, mirroring how the constructor branch skips those
            // parameters.
            val constructorParameter = correspondingValueParameterFromPrimaryConstructor
            if (constructorParameter != null) {
                collector.parameter(constructorParameter)
            } else {
                collector.types(returnTypeRef, position = "return")
            }
        }
        else -> return emptyList()
    }
    return collector.candidates
}

context(context: CheckerContext)
/**
 * Collects the primary constructor parameters that back properties of the containing class. The
 * set is empty when the containing symbol is not a class symbol.
 */
private fun propertyParameterSymbols(constructor: FirConstructor): Set<FirValueParameterSymbol> {
    val result = HashSet<FirValueParameterSymbol>()
    (constructor.getContainingClassSymbol() as? FirClassSymbol<*>)?.processAllDeclarations(context.session) { member ->
        if (member is FirPropertySymbol) {
            member.correspondingValueParameterFromPrimaryConstructor?.let(result::add)
        }
    }
    return result
}
