/*
 * Decides which exemption annotations a declaration needs by re-running a checker with some of
 * them hidden and comparing the diagnostics. exemptionCandidates collects the exemption
 * annotations on a declaration under position strings such as "parameter:1" or "supertype:0".
 * needs hides one candidate together with the deeper ones it covers through ExemptionProbe and
 * runs probedDiagnostics. It answers true when any resulting key is missing from a caller-supplied
 * baseline. expectOrigins and matchedExpect link an actual declaration to its expect counterpart,
 * so candidates written on the expect side can be collected as well.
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
 * As a Set, an annotation listed in more than one of the three groups appears once; expectOrigins
 * collects expect-side candidates against this whole union.
 */
private val allExemptions: Set<ClassId> =
    WatchdogClassIds.exemptionAnnotations +
        WatchdogClassIds.intentionallyWrongDslMarkerTargetsForBackwardsCompatibility +
        WatchdogClassIds.intentionallyExposedInternalApiForBackwardsCompatibility

@OptIn(SymbolInternals::class)
context(context: CheckerContext)
/**
 * Yields at most two origins: the directly matched expect member, and, for a property declared by
 * a primary-constructor parameter, the matched expect primary constructor.
 */
internal fun FirDeclaration.expectOrigins(): List<ExpectOrigin> = buildList {
    (this@expectOrigins.matchedExpect() as? FirMemberDeclaration)?.let {
        // The expect declaration has the same shape as this one, so each position maps to itself.
        add(ExpectOrigin(it, it.exemptionCandidates(allExemptions)) { it })
    }

    (this@expectOrigins as? FirProperty)?.correspondingValueParameterFromPrimaryConstructor?.let { parameter ->
        val primary = parameter.containingDeclarationSymbol.fir as? FirConstructor ?: return@let
        // This is the parameter's index in the actual constructor. For the third parameter it is
        // 2, so "declaration" becomes "parameter:2" and "return/type" becomes "parameter:2/type"
        // on the expect constructor.
        val index = primary.valueParameters.indexOfFirst { it.symbol == parameter }
        // When the actual primary constructor has no matched expect constructor, this origin is
        // left out.
        val matchedPrimary = primary.matchedExpect() as? FirConstructor ?: return@let
        add(ExpectOrigin(matchedPrimary, matchedPrimary.exemptionCandidates(allExemptions)) {
            // Only these two positions have a counterpart on the constructor; every other position
            // maps to null.
            when (it) {
                "declaration" -> "parameter:$index"
                "return/type" -> "parameter:$index/type"
                else -> null
            }
        })
    }
}

/** The expect declaration matched to this actual one, if it is of the same kind. */
@OptIn(SymbolInternals::class)
internal fun FirDeclaration.matchedExpect(): FirDeclaration? {
    val actual = this as? FirMemberDeclaration ?: return null
    // Declarations not marked actual never have an expect counterpart, so the lookup is skipped.
    if (!actual.status.isActual) return null
    val expectSymbol = actual.symbol.getSingleMatchedExpectForActualOrNull() ?: return null
    // The expect symbol is resolved to BODY_RESOLVE before its FIR is read, so its annotations are
    // resolved when candidates are collected.
    expectSymbol.lazyResolveToPhase(FirResolvePhase.BODY_RESOLVE)
    val expect = expectSymbol.fir
    // A match of a different kind, for example a class matched by a type alias, yields null, as
    // does any kind outside these four.
    val sameKind = when (actual) {
        is FirRegularClass -> expect is FirRegularClass
        is FirSimpleFunction -> expect is FirSimpleFunction
        is FirConstructor -> expect is FirConstructor
        is FirProperty -> expect is FirProperty
        else -> false
    }
    return expect.takeIf { sameKind }
}

/**
 * Throws ClassCastException when the probe's checker is not an ExemptingChecker.
 */
internal val EnclosingExemptionProbes.Probe.exempting: ExemptingChecker
    get() = checker as ExemptingChecker

/** Runs [block] with [declaration] pushed onto the context, dropping it again afterwards. */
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

private fun KtDiagnostic.key(): ReportedDiagnosticKey {
    // Diagnostics without a source element get offsets -1 and -1, so all such diagnostics from one
    // factory collapse into a single key.
    val position = (this as? KtDiagnosticWithSource)?.element
    return ReportedDiagnosticKey(factoryName, position?.startOffset ?: -1, position?.endOffset ?: -1)
}

/**
 * Runs this checker against [declaration] while [ExemptionProbe] ignores [ignored] and
 * [ignoredEverywhere], and returns the keys of the diagnostics it reports.
 */
context(context: CheckerContext, reporter: DiagnosticReporter)
internal fun <D : FirDeclaration> FirDeclarationChecker<D>.probedDiagnostics(
    declaration: D,
    ignored: List<FirAnnotation> = emptyList(),
    ignoredEverywhere: Set<ClassId> = emptySet(),
    actual: Boolean = false,
): Set<ReportedDiagnosticKey> {
    // A set, so a diagnostic reported twice at the same range is counted once.
    val seen = HashSet<ReportedDiagnosticKey>()
    // Records the key of each non-null diagnostic the checker reports during the probe.
    val counting = delegatingDiagnosticReporter(reporter) { diagnostic, _ ->
        diagnostic?.let { seen.add(it.key()) }
    }

    // The checker runs inside the probe, so the ignored annotations are hidden only while check
    // executes.
    ExemptionProbe.probing(ignored, ignoredEverywhere, actual) {
        // Rebinds the reporter context to the counting reporter so that check reports through it.
        context(context, counting) {
            check(declaration)
        }
    }

    return seen
}

/**
 * Whether removing [candidate] makes this checker report on [declaration] anything outside
 * [baseline]: the probe ignores [candidate] together with every candidate it covers.
 */
context(context: CheckerContext, reporter: DiagnosticReporter)
internal fun <D : FirDeclaration> FirDeclarationChecker<D>.needs(
    declaration: D,
    candidate: ExemptionCandidate,
    candidates: List<ExemptionCandidate>,
    baseline: Set<ReportedDiagnosticKey>,
): Boolean {
    // A candidate never covers itself, so it is kept explicitly.
    val lesser = candidates.filter { it === candidate || candidate.covers(it) }.map { it.annotation }

    // Checkers that read exemptions on siblings must not find this one there either.
    val ignoredEverywhere = if ((this as ExemptingChecker).readsExemptionOnSiblings) {
        // The candidate's whole annotation class is hidden on every declaration, not just this
        // annotation.
        setOf(candidate.classId)
    } else {
        emptySet()
    }

    // True when hiding the annotations brings out a diagnostic absent from the baseline. This call
    // uses the default actual = false.
    return probedDiagnostics(declaration, lesser, ignoredEverywhere).any { it !in baseline }
}

/** Emits one redundancy diagnostic for [annotation] against its target [kind]. */
context(context: CheckerContext, reporter: DiagnosticReporter)
internal fun reportRedundantExemption(annotation: FirAnnotation, kind: String) {
    // An annotation whose class cannot be resolved is skipped without a report.
    val classId = annotation.toAnnotationClassIdSafe(context.session) ?: return
    reporter.reportOn(
        annotation.source,
        WatchdogDiagnostics.REDUNDANT_EXEMPTION,
        classId.shortClassName,
        WatchdogDiagnosticMessages.parameterValueFor(WatchdogDiagnostics.REDUNDANT_EXEMPTION.name, kind),
    )
}

/**
 * Whether this is a file, or a probed declaration kind that is written in source or
 * derived from a constructor parameter.
 */
internal fun FirDeclaration.hasProbedShape(): Boolean =
    this is FirFile || when (this) {
        is FirRegularClass, is FirSimpleFunction, is FirConstructor,
        is FirProperty, is FirTypeAlias,
            -> source?.kind == KtRealSourceElementKind ||
            source?.kind == KtFakeSourceElementKind.PropertyFromParameter
        else -> false
    }

/**
 * Whether [exempting] reads this candidate on [declaration]. A class's own top-rank exemption
 * is not counted when the checker takes that exemption from the enclosing class.
 */
internal fun ExemptionCandidate.isReadBy(exempting: ExemptingChecker, declaration: FirDeclaration): Boolean =
    classId in exempting.exemptions && (
        declaration !is FirRegularClass ||
            rank != 0 ||
            classId !in exempting.enclosingClassExemptions
        )

/**
 * Whether this candidate covers [other]: the same annotation class at a deeper rank, within
 * the same group when this one has a group.
 */
private fun ExemptionCandidate.covers(other: ExemptionCandidate) =
    other.rank > rank && (group == null || group == other.group) && classId == other.classId

/** Every exemption among [exemptions] written on this declaration, by position. */
context(context: CheckerContext)
internal fun FirDeclaration.exemptionCandidates(
    exemptions: Set<ClassId>,
): List<ExemptionCandidate> {
    // Aliased so the when branches below smart-cast the declaration.
    val declaration = this
    // The last argument is true when the declaration has no source element, as can happen for a
    // declaration reached by matching.
    val collector = ExemptionCandidateCollector(context.session, exemptions, declaration.source == null)
    // Declaration kinds without a branch yield no candidates.
    when (declaration) {
        is FirFile -> collector.annotations(declaration, "file")

        is FirRegularClass -> {
            // Each branch starts with the annotations on the declaration itself, under
            // "declaration".
            collector.annotations(declaration, "declaration")
            collector.typeParameters(declaration.typeParameters)
            // Supertypes are numbered in declaration order, so a class's second supertype is
            // "supertype:1".
            declaration.superTypeRefs.forEachIndexed { index, type ->
                collector.types(type, position = "supertype:$index")
            }
            // Context parameters are collected under a "context" prefix, separate from value
            // parameters.
            collector.parameters(declaration.contextParameters, "context")
        }
        is FirTypeAlias -> {
            collector.annotations(declaration, "declaration")
            collector.typeParameters(declaration.typeParameters)
            // The alias's expanded type is its only type position beyond type parameters.
            collector.types(declaration.expandedTypeRef, position = "expanded")
        }
        is FirSimpleFunction -> {
            collector.annotations(declaration, "declaration")
            collector.typeParameters(declaration.typeParameters)
            // A function without a receiver passes null here.
            collector.types(declaration.receiverParameter?.typeRef, position = "receiver")
            collector.types(declaration.returnTypeRef, position = "return")
            collector.parameters(declaration.contextParameters, "context")
            collector.parameters(declaration.valueParameters, "parameter")
        }

        is FirConstructor -> {
            collector.annotations(declaration, "declaration")
            collector.parameters(declaration.contextParameters, "context")

            // Primary-constructor parameters that are also properties are collected with the property.
            val propertyParameters: Set<FirValueParameterSymbol> =
                if (declaration.isPrimary) propertyParameterSymbols(context, declaration) else emptySet()
            // Only parameters outside the property set are collected. A `val x` parameter of a
            // primary constructor is therefore collected once, through its property.
            collector.parameters(declaration.valueParameters, "parameter") { it.symbol !in propertyParameters }
        }

        is FirProperty -> {
            collector.annotations(declaration, "declaration")
            collector.typeParameters(declaration.typeParameters)
            collector.types(declaration.receiverParameter?.typeRef, position = "receiver")
            collector.parameters(declaration.contextParameters, "context")
            // Non-null only for a property declared by a primary-constructor parameter.
            val primaryParameter = declaration.correspondingValueParameterFromPrimaryConstructor
            if (primaryParameter != null) {
                // The parameter stands for the property's type, so the return type is not
                // collected again in this case.
                collector.parameter(primaryParameter)
            } else {
                collector.types(declaration.returnTypeRef, position = "return")
            }
        }
        else -> return emptyList()
    }
    // Candidates are returned in the order the collector gathered them.
    return collector.candidates
}

/** The symbols of [constructor]'s value parameters that are also its containing class's properties. */
@OptIn(SymbolInternals::class)
private fun propertyParameterSymbols(
    context: CheckerContext,
    constructor: FirConstructor,
): Set<FirValueParameterSymbol> {
    // When the containing symbol is not a class symbol, no parameters are excluded.
    val owner = constructor.getContainingClassSymbol() as? FirClassSymbol<*> ?: return emptySet()
    val symbols = HashSet<FirValueParameterSymbol>()
    // Every declaration of the owner is visited, and only properties contribute.
    owner.processAllDeclarations(context.session) {
        if (it is FirPropertySymbol) {
            // Properties declared in the class body have no corresponding parameter and add
            // nothing.
            it.correspondingValueParameterFromPrimaryConstructor?.let(symbols::add)
        }
    }
    return symbols
}
