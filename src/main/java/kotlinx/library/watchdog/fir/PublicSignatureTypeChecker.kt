package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.KtSourceElement
import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.fir.analysis.checkers.MppCheckerKind
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.FirDeclarationChecker
import org.jetbrains.kotlin.fir.correspondingProperty
import org.jetbrains.kotlin.fir.declarations.FirCallableDeclaration
import org.jetbrains.kotlin.fir.declarations.FirConstructor
import org.jetbrains.kotlin.fir.declarations.FirDeclaration
import org.jetbrains.kotlin.fir.declarations.FirFunction
import org.jetbrains.kotlin.fir.declarations.FirMemberDeclaration
import org.jetbrains.kotlin.fir.declarations.FirNamedFunction
import org.jetbrains.kotlin.fir.declarations.FirProperty
import org.jetbrains.kotlin.fir.declarations.FirRegularClass
import org.jetbrains.kotlin.fir.declarations.FirTypeAlias
import org.jetbrains.kotlin.fir.declarations.FirTypeParameter
import org.jetbrains.kotlin.fir.declarations.FirTypeParameterRef
import org.jetbrains.kotlin.fir.declarations.FirValueParameter
import org.jetbrains.kotlin.fir.declarations.utils.correspondingValueParameterFromPrimaryConstructor
import org.jetbrains.kotlin.fir.resolve.fullyExpandedType
import org.jetbrains.kotlin.fir.types.ConeKotlinType
import org.jetbrains.kotlin.fir.types.ConeKotlinTypeProjection
import org.jetbrains.kotlin.fir.types.FirTypeRef
import org.jetbrains.kotlin.fir.types.coneTypeOrNull
import org.jetbrains.kotlin.fir.types.customAnnotations
import org.jetbrains.kotlin.fir.types.upperBoundIfFlexible
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.Name

/**
 * Walks the signature of each checked, non-exempt declaration (value and context parameters, return type, and,
 * as switched on, type parameter bounds, supertypes, type alias expansions and receivers, each with its type
 * arguments) and reports every classifier [violatingClassifier] finds, once per type position. A parameter, type
 * parameter or type usage carrying [exemptionAnnotation] is skipped. Overrides and `expect` declarations are not
 * checked; an `actual` one is exempt also through its `expect` counterpart.
 *
 * @param checkSupertypes whether the supertypes of a class are walked (kind `supertypeOf`).
 * @param checkTypeParameterBounds whether the bounds of type parameters are walked (kind `typeParameter`).
 * @param checkTypeAliasExpansion whether the expanded type of a type alias is walked (kind `typeAlias`).
 * @param checkReceivers whether extension receivers are walked (kinds `functionReceiver`, `propertyReceiver`).
 */
public abstract class PublicSignatureTypeChecker<V>(
    private val checkSupertypes: Boolean = true,
    private val checkTypeParameterBounds: Boolean = true,
    internal val checkTypeAliasExpansion: Boolean = true,
    private val checkReceivers: Boolean = true,
    private val exemptionAnnotation: ClassId,
) : FirDeclarationChecker<FirDeclaration>(MppCheckerKind.Common), ExemptingChecker {
    override val exemptions: Set<ClassId> = setOf(exemptionAnnotation)
    override val pairSide: PairSide = PairSide.ACTUAL

    /** Whether [declaration] is checked at all; by default when it is watched public source API. */
    public open fun isCheckedDeclaration(context: CheckerContext, declaration: FirMemberDeclaration): Boolean =
        with(context) { declaration.isWatchedPublicSourceApi() }

    /** Whether [declaration] carries the exemption annotation, itself or on its `expect` counterpart. */
    public open fun isDeclarationExempt(context: CheckerContext, declaration: FirDeclaration): Boolean =
        with(context) { declaration.hasAnnotationOnActualOrExpect(exemptionAnnotation) }

    /** The type the walk inspects for this type: the upper bound of a flexible type. */
    public open fun ConeKotlinType.declaredBound(): ConeKotlinType = upperBoundIfFlexible()

    /** What this type's own classifier violates, or null; its type arguments are walked separately. */
    context(context: CheckerContext)
    /**
     * This is called on the upper bound after full expansion, so a type alias is judged by what it
     * expands to.
     */
    public abstract fun ConeKotlinType.violatingClassifier(): V?

    /** Reports [violation] found in the type position of [kind] (a parameter value key) of [name]. */
    context(context: CheckerContext, reporter: DiagnosticReporter)
    public abstract fun report(source: KtSourceElement?, kind: String, name: Name, violation: V)

    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun check(declaration: FirDeclaration) {
        // Anonymous functions, accessors, value parameters and other declarations are not walked
        // on their own. Parameters are walked through their owner.
        val member = when (declaration) {
            is FirRegularClass, is FirTypeAlias, is FirNamedFunction, is FirProperty, is FirConstructor ->
                declaration
            else -> return
        }
        // Expect declarations and overrides are never walked. An actual declaration is still
        // checked, and its expect counterpart can exempt it.
        if (member.isExpectedDeclaration() || (member as? FirCallableDeclaration)?.status?.isOverride == true) return
        // An exemption on the declaration skips its whole signature, including type parameter
        // bounds.
        if (!isCheckedDeclaration(context, member) || isDeclarationExempt(context, member)) return
        when (member) {
            is FirRegularClass -> {
                checkTypeParameters(member.typeParameters)
                if (checkSupertypes) {
                    for (supertype in member.superTypeRefs) {
                        // Each supertype is its own type position and is reported on its own
                        // source when it has one. So two supertypes with the same violation give
                        // two reports.
                        checkTypes(listOf(supertype), supertype.source ?: member.source, "supertypeOf", member.name)
                    }
                }
            }
            is FirTypeAlias -> {
                checkTypeParameters(member.typeParameters)
                if (checkTypeAliasExpansion) {
                    // The whole expansion, with its type arguments, is one position, reported on
                    // the alias.
                    checkTypes(listOf(member.expandedTypeRef), member.source, "typeAlias", member.name)
                }
            }
            is FirNamedFunction -> checkCallable(member, member.name, "function", "functionReceiver")
            is FirProperty -> checkCallable(member, member.name, "property", "propertyReceiver")
            // Parameters that declare checked properties are checked through those properties.
            is FirConstructor ->
                checkParameters(member.contextParameters + member.valueParameters.filter { it.correspondingProperty?.let { property -> isCheckedDeclaration(context, property) } != true })
            else -> Unit
        }
    }

    context(context: CheckerContext, reporter: DiagnosticReporter)
    /**
     * The order is type parameter bounds, then the receiver, then context and value parameters,
     * then the return type.
     */
    private fun checkCallable(declaration: FirCallableDeclaration, name: Name, kind: String, receiverKind: String) {
        checkTypeParameters(declaration.typeParameters)
        val receiver = declaration.receiverParameter
        if (checkReceivers && receiver != null) {
            checkTypes(listOf(receiver.typeRef), receiver.typeRef.source ?: declaration.source, receiverKind, name)
        }
        // A property has no value parameters, so only its context parameters are walked here.
        checkParameters(declaration.contextParameters + (declaration as? FirFunction)?.valueParameters.orEmpty())
        // A property declared in the primary constructor is reported on its parameter and exempt through it too.
        val parameter = (declaration as? FirProperty)?.correspondingValueParameterFromPrimaryConstructor
        if (parameter == null) {
            checkTypes(listOf(declaration.returnTypeRef), declaration.source, kind, name)
        } else if (!parameter.hasExemptionOnParameterOrExpect(exemptionAnnotation)) {
            // The constructor walk leaves out parameters whose property is checked, so the
            // property's type is reported here on the parameter's source instead.
            checkTypes(listOf(declaration.returnTypeRef), parameter.source, kind, name)
        }
    }

    context(context: CheckerContext, reporter: DiagnosticReporter)
    private fun checkParameters(parameters: List<FirValueParameter>) {
        for (parameter in parameters) {
            // An exemption on the parameter or its expect counterpart skips the parameter's whole
            // type.
            if (parameter.symbol.hasExemptionOnParameterOrExpect(exemptionAnnotation)) continue
            checkTypes(listOf(parameter.returnTypeRef), parameter.source, "parameter", parameter.sourceName)
        }
    }

    // All bounds of one type parameter form one type position.
    context(context: CheckerContext, reporter: DiagnosticReporter)
    private fun checkTypeParameters(typeParameters: List<FirTypeParameterRef>) {
        if (!checkTypeParameterBounds) return
        for (typeParameter in typeParameters) {
            // Only refs that are a FirTypeParameter are walked. An exempt type parameter skips all
            // of its bounds.
            if (typeParameter !is FirTypeParameter || typeParameter.hasExemption(exemptionAnnotation)) continue
            checkTypes(typeParameter.bounds, typeParameter.source, "typeParameter", typeParameter.name)
        }
    }

    /** Reports each violating classifier found in [typeRefs] once, on [source]. */
    context(context: CheckerContext, reporter: DiagnosticReporter)
    private fun checkTypes(typeRefs: List<FirTypeRef>, source: KtSourceElement?, kind: String, name: Name) {
        // The LinkedHashSet keeps the first-found order and drops repeats. For example, Map<Foo,
        // List<Foo>> with Foo violating reports Foo once.
        val violations = LinkedHashSet<V>()
        // A type reference without a cone type is skipped without a report.
        for (typeRef in typeRefs) typeRef.coneTypeOrNull?.collectViolations(violations)
        for (violation in violations) report(source, kind, name, violation)
    }

    // A type usage carrying the exemption annotation is skipped together with its type arguments.
    context(context: CheckerContext)
    private fun ConeKotlinType.collectViolations(violations: MutableSet<V>) {
        if (customAnnotations.any { it.isEffective(exemptionAnnotation) }) return
        // The bound is taken before expansion, so a flexible type is judged by its upper bound and
        // an alias by its expansion.
        val type = declaredBound().fullyExpandedType()
        type.violatingClassifier()?.let(violations::add)
        // Star projections carry no type and are skipped. In and out projections are walked like
        // invariant arguments.
        for (argument in type.typeArguments) {
            if (argument is ConeKotlinTypeProjection) argument.type.collectViolations(violations)
        }
    }
}
