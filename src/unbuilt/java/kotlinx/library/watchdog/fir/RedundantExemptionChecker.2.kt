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
import org.jetbrains.kotlin.fir.declarations.FirProperty
import org.jetbrains.kotlin.fir.declarations.FirRegularClass
import org.jetbrains.kotlin.fir.declarations.FirResolvePhase
import org.jetbrains.kotlin.fir.declarations.FirSimpleFunction
import org.jetbrains.kotlin.fir.declarations.FirTypeAlias
import org.jetbrains.kotlin.fir.declarations.processAllDeclarations
import org.jetbrains.kotlin.fir.declarations.getSingleMatchedExpectForActualOrNull
import org.jetbrains.kotlin.fir.declarations.toAnnotationClassIdSafe
import org.jetbrains.kotlin.fir.declarations.utils.correspondingValueParameterFromPrimaryConstructor
import org.jetbrains.kotlin.fir.expressions.FirAnnotation
import org.jetbrains.kotlin.fir.resolve.getContainingClassSymbol
import org.jetbrains.kotlin.fir.symbols.lazyResolveToPhase
import org.jetbrains.kotlin.fir.symbols.impl.FirClassSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirPropertySymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirValueParameterSymbol
import org.jetbrains.kotlin.name.ClassId

/** Every annotation class that can act as an exemption. */
private val allExemptions =
    WatchdogClassIds.exemptionAnnotations +
        WatchdogClassIds.intentionallyWrongDslMarkerTargetsForBackwardsCompatibility +
        WatchdogClassIds.intentionallyExposedInternalApiForBackwardsCompatibility

/** The `expect` declarations whose exemptions this resolved declaration inherits through `actual`. */
context(context: CheckerContext)
private fun FirDeclaration.expectOrigins(): List<ExpectOrigin> = buildList {
    val expect = this@expectOrigins.matchedExpect() as? FirMemberDeclaration

    // The `expect` declaration has the same kind as this one, so positions carry over unchanged.
    if (expect != null) add(ExpectOrigin(expect, expect.exemptionCandidates(allExemptions)) { it })

    // A property declared by a constructor parameter also inherits from that parameter on the matched `expect`
    // constructor.
    val parameter = (this@expectOrigins as? FirProperty)?.correspondingValueParameterFromPrimaryConstructor ?: return@buildList

    val constructor = parameter.containingDeclarationSymbol.fir as? FirConstructor ?: return@buildList

    // Position of the parameter in this constructor. The `expect` constructor is read at the same
    // position, so "parameter:1" names the second parameter on both sides.
    val index = constructor.valueParameters.indexOfFirst { it.symbol == parameter }

    val constructorExpect = constructor.matchedExpect() as? FirConstructor ?: return@buildList

    // Maps the property's positions onto the `expect` constructor's parameter. "declaration"
    // becomes "parameter:i" and "return/type" becomes "parameter:i/type". Any other position
    // returns null, so nothing there is inherited from the constructor.
    add(ExpectOrigin(constructorExpect, constructorExpect.exemptionCandidates(allExemptions)) { position ->
        when (position) {
            "declaration" -> "parameter:$index"

            "return/type" -> "parameter:$index/type"

            else -> null
        }
    })
}

/**
 * The `expect` declaration this `actual` declaration matches, body-resolved so its own resolution-derived annotations
 * are in place. Only a match of the same kind (class, function, constructor or property) is returned.
 */
private fun FirDeclaration.matchedExpect(): FirDeclaration? {
    // Returns null for anything that is not an `actual` member, so non-`actual` declarations
    // inherit no exemptions.
    if (this !is FirMemberDeclaration || !status.isActual) return null

    val match = symbol.getSingleMatchedExpectForActualOrNull() ?: return null

    // Resolves to body phase before `fir` is read, so annotations added during resolution are
    // present on the `expect` side.
    match.lazyResolveToPhase(FirResolvePhase.BODY_RESOLVE)

    val expect = match.fir

    val sameKind = when (this) {
        is FirRegularClass -> expect is FirRegularClass

        is FirSimpleFunction -> expect is FirSimpleFunction

        is FirConstructor -> expect is FirConstructor

        is FirProperty -> expect is FirProperty

        else -> false
    }

    // A match of a different kind gives null rather than a declaration whose positions would not
    // line up.
    return expect.takeIf { sameKind }
}

/**
 * The cast throws ClassCastException if the probe's checker is not an ExemptingChecker.
 */
private val EnclosingExemptionProbes.Probe.exempting: ExemptingChecker
    get() = checker as ExemptingChecker

/**
 * The declaration is pushed onto the context for the duration of [block] only.
 */
private inline fun <R> CheckerContextForProvider.withDeclaration(declaration: FirDeclaration, block: (CheckerContextForProvider) -> R): R {
    val target = addDeclaration(declaration)

    try {
        return block(target)
    } finally {
        // Runs even if [block] throws, so every push is matched by a pop and the context stack
        // stays balanced.
        dropDeclaration()
    }
}

private fun KtDiagnostic.key(): ReportedDiagnosticKey {
    val source = this as? KtDiagnosticWithSource

    // A diagnostic without a source element gets offsets -1/-1. All such diagnostics from one
    // factory therefore share one key.
    return ReportedDiagnosticKey(factoryName, source?.element?.startOffset ?: -1, source?.element?.endOffset ?: -1)
}

/**
 * Runs this checker over [declaration] while [ExemptionProbe] probes with [ignored], [ignoredEverywhere] and [actual],
 * and returns the keys of the diagnostics it reported, so the caller can compare runs whose reported objects differ.
 */
context(context: CheckerContext, reporter: DiagnosticReporter)
private fun <D : FirDeclaration> FirDeclarationChecker<D>.probedDiagnostics(
    declaration: D,
    ignored: List<FirAnnotation> = emptyList(),
    ignoredEverywhere: Set<ClassId> = emptySet(),
    actual: Boolean = false,
): Set<ReportedDiagnosticKey> {
    val reported = HashSet<ReportedDiagnosticKey>()

    // Null diagnostics are skipped. Only keys are kept, so separate runs can be compared by value.
    val collecting = delegatingDiagnosticReporter(reporter) { diagnostic, _ -> diagnostic?.let { reported.add(it.key()) } }

    ExemptionProbe.probing(ignored, ignoredEverywhere, actual) { context(context, collecting) { check(declaration) } }

    return reported
}

/**
 * Whether this checker needs [candidate] at [declaration]: with [candidate] and every candidate it covers ignored,
 * the checker reports a diagnostic that is not in [baseline].
 */
context(context: CheckerContext, reporter: DiagnosticReporter)
private fun <D : FirDeclaration> FirDeclarationChecker<D>.needs(
    declaration: D,
    candidate: ExemptionCandidate,
    candidates: List<ExemptionCandidate>,
    baseline: Set<ReportedDiagnosticKey>,
): Boolean {
    // The candidate is matched by identity, plus every candidate it covers. A lower-rank
    // annotation therefore stands in for the ones it subsumes.
    val ignored = candidates.filter { it === candidate || candidate.covers(it) }.map { it.annotation }

    // A checker that also reads the exemption off sibling declarations has the candidate's class ignored everywhere.
    val wholesale = (this as ExemptingChecker).readsExemptionOnSiblings

    // Probes with the chosen annotations hidden, and with the candidate's class hidden everywhere
    // only for sibling-reading checkers.
    val diagnostics = probedDiagnostics(
        declaration,
        ignored = ignored,
        ignoredEverywhere = if (wholesale) setOf(candidate.classId) else emptySet(),
    )

    // The candidate counts as needed only when hiding it produces a diagnostic missing from the
    // unprobed baseline. The same diagnostic reappearing does not count.
    return diagnostics.any { it !in baseline }
}

/**
 * Reports [annotation] as a redundant exemption at [kind], naming its annotation class. An annotation whose class id
 * does not resolve is not reported.
 */
context(context: CheckerContext, reporter: DiagnosticReporter)
private fun reportRedundantExemption(
    annotation: FirAnnotation,
    kind: String,
) {
    // No report is made when the annotation's class id does not resolve.
    val classId = annotation.toAnnotationClassIdSafe(context.session) ?: return

    reporter.reportOn(
        annotation.source,
        WatchdogDiagnostics.REDUNDANT_EXEMPTION,
        classId.shortClassName,
        WatchdogDiagnosticMessages.parameterValueFor(WatchdogDiagnostics.REDUNDANT_EXEMPTION.name, kind),
    )
}

/** Whether this is a file, or a class, function, constructor, property or type alias from real source or from a constructor parameter. */
private fun FirDeclaration.hasProbedShape(): Boolean {
    if (this is FirFile) return true

    val shaped = this is FirRegularClass || this is FirSimpleFunction || this is FirConstructor || this is FirProperty || this is FirTypeAlias

    if (!shaped) return false

    // Other fake sources are rejected. Only real source and properties synthesized from
    // constructor parameters are probed.
    return source?.kind == KtRealSourceElementKind || source?.kind == KtFakeSourceElementKind.PropertyFromParameter
}

/**
 * Whether this candidate is read on [declaration] by [exempting]. A rank-0 candidate on a class is not counted when
 * [exempting] reads its class as an enclosing-class exemption.
 */
private fun ExemptionCandidate.isReadBy(exempting: ExemptingChecker, declaration: FirDeclaration): Boolean =
    classId in exempting.exemptions &&
        !(declaration is FirRegularClass && rank == 0 && classId in exempting.enclosingClassExemptions)

/**
 * Whether this candidate covers [other]: both share the class id, [other] has a higher rank, and this candidate has no
 * group or the same group as [other].
 */
private fun ExemptionCandidate.covers(other: ExemptionCandidate): Boolean =
    other.rank > rank &&
        (group == null || group == other.group) &&
        classId == other.classId

/** The annotations from [exemptions] on this declaration and its parts, as [ExemptionCandidate]s with the position each occupies. */
context(context: CheckerContext)
private fun FirDeclaration.exemptionCandidates(exemptions: Set<ClassId>): List<ExemptionCandidate> {
    val collector = ExemptionCandidateCollector(context.session, exemptions, source == null)

    when (this) {
        is FirFile -> collector.annotations(this, "file")

        is FirRegularClass -> {
            collector.annotations(this, "declaration")

            collector.typeParameters(typeParameters)

            // Each supertype gets its own position by index, e.g. the second one is "supertype:1".
            superTypeRefs.forEachIndexed { i, type -> collector.types(type, position = "supertype:$i") }

            collector.parameters(contextParameters, "context")
        }

        is FirTypeAlias -> {
            collector.annotations(this, "declaration")

            collector.typeParameters(typeParameters)

            collector.types(expandedTypeRef, position = "expanded")
        }

        is FirSimpleFunction -> {
            collector.annotations(this, "declaration")

            collector.typeParameters(typeParameters)

            collector.types(receiverParameter?.typeRef, position = "receiver")

            collector.types(returnTypeRef, position = "return")

            collector.parameters(contextParameters, "context")

            collector.parameters(valueParameters, "parameter")
        }

        is FirConstructor -> {
            // A primary constructor's property-backed parameters are collected on their properties instead.
            collector.annotations(this, "declaration")

            collector.parameters(contextParameters, "context")

            // Only a primary constructor can declare properties, so a secondary constructor keeps
            // all its parameters.
            val propertyParameters = if (isPrimary) propertyParameterSymbols(context, this) else emptySet()

            // Parameters that back properties are skipped here, so each annotation is collected
            // once, on the property.
            collector.parameters(valueParameters, "parameter") { it.symbol !in propertyParameters }
        }

        is FirProperty -> {
            collector.annotations(this, "declaration")

            collector.typeParameters(typeParameters)

            collector.types(receiverParameter?.typeRef, position = "receiver")

            collector.parameters(contextParameters, "context")

            // A property declared by a primary constructor parameter is collected through that parameter.
            val parameter = correspondingValueParameterFromPrimaryConstructor

            // A parameter-backed property is collected through the parameter instead of its return
            // type, so the same type annotation is not collected twice.
            if (parameter != null) collector.parameter(parameter) else collector.types(returnTypeRef, position = "return")
        }

        else -> return emptyList()
    }

    return collector.candidates
}

/** The primary-constructor value parameters that back properties of [constructor]'s containing class. */
private fun propertyParameterSymbols(context: CheckerContext, constructor: FirConstructor): Set<FirValueParameterSymbol> {
    val parameters = HashSet<FirValueParameterSymbol>()

    (getContainingClassSymbol(constructor) as? FirClassSymbol<*>)?.processAllDeclarations(context.session) { member ->
        if (member is FirPropertySymbol) {
            member.correspondingValueParameterFromPrimaryConstructor?.let { parameters.add(it) }
        }
    }

    return parameters
}
