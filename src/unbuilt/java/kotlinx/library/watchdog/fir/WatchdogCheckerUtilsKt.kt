@file:JvmName("WatchdogCheckerUtilsKt")

package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.KtFakeSourceElementKind
import org.jetbrains.kotlin.KtRealSourceElementKind
import org.jetbrains.kotlin.descriptors.ClassKind
import org.jetbrains.kotlin.descriptors.EffectiveVisibility
import org.jetbrains.kotlin.descriptors.Modality
import org.jetbrains.kotlin.descriptors.Visibilities
import org.jetbrains.kotlin.descriptors.annotations.AnnotationUseSiteTarget
import org.jetbrains.kotlin.fir.FirAnnotationContainer
import org.jetbrains.kotlin.fir.SessionHolder
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.declarations.FirCallableDeclaration
import org.jetbrains.kotlin.fir.declarations.FirConstructor
import org.jetbrains.kotlin.fir.declarations.FirDeclaration
import org.jetbrains.kotlin.fir.declarations.FirFunction
import org.jetbrains.kotlin.fir.declarations.FirMemberDeclaration
import org.jetbrains.kotlin.fir.declarations.FirProperty
import org.jetbrains.kotlin.fir.declarations.FirPropertyAccessor
import org.jetbrains.kotlin.fir.declarations.FirRegularClass
import org.jetbrains.kotlin.fir.declarations.FirResolvedDeclarationStatus
import org.jetbrains.kotlin.fir.declarations.FirSimpleFunction
import org.jetbrains.kotlin.fir.declarations.FirValueParameter
import org.jetbrains.kotlin.fir.declarations.extractEnumValueArgumentInfo
import org.jetbrains.kotlin.fir.declarations.findArgumentByName
import org.jetbrains.kotlin.fir.declarations.getSingleMatchedExpectForActualOrNull
import org.jetbrains.kotlin.fir.declarations.hasAnnotation
import org.jetbrains.kotlin.fir.declarations.processAllDeclarations
import org.jetbrains.kotlin.fir.declarations.toAnnotationClassIdSafe
import org.jetbrains.kotlin.fir.declarations.toAnnotationClassLikeSymbol
import org.jetbrains.kotlin.fir.expressions.FirAnnotation
import org.jetbrains.kotlin.fir.resolve.FirSamResolver
import org.jetbrains.kotlin.fir.resolve.fullyExpandedType
import org.jetbrains.kotlin.fir.resolve.getContainingClassSymbol
import org.jetbrains.kotlin.fir.resolve.providers.firProvider
import org.jetbrains.kotlin.fir.resolve.toClassSymbol
import org.jetbrains.kotlin.fir.resolve.transformers.publishedApiEffectiveVisibility
import org.jetbrains.kotlin.fir.symbols.impl.FirBackingFieldSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirCallableSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirClassLikeSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirClassSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirConstructorSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirFileSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirPropertyAccessorSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirPropertySymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirTypeParameterSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirValueParameterSymbol
import org.jetbrains.kotlin.fir.symbols.FirBasedSymbol
import org.jetbrains.kotlin.fir.types.ConeClassLikeType
import org.jetbrains.kotlin.fir.types.ConeDefinitelyNotNullType
import org.jetbrains.kotlin.fir.types.ConeKotlinType
import org.jetbrains.kotlin.fir.types.ConeTypeParameterType
import org.jetbrains.kotlin.fir.types.coneType
import org.jetbrains.kotlin.fir.types.functionTypeKind
import org.jetbrains.kotlin.fir.types.upperBoundIfFlexible
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.JvmStandardClassIds
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.name.SpecialNames
import org.jetbrains.kotlin.name.StandardClassIds

/**
 * Enum entries and any other kind map to null.
 */
internal val FirRegularClass.kindParameterValue: String?
    get() = when (classKind) {
        ClassKind.CLASS -> "class"
        ClassKind.INTERFACE -> "interface"
        ClassKind.OBJECT -> "object"
        ClassKind.ENUM_CLASS -> "enumClass"
        ClassKind.ANNOTATION_CLASS -> "annotationClass"
        else -> null
    }

internal val FirValueParameter.sourceName: Name
    get() = when (name) {
        // An underscore parameter is stored under a special name and is reported as "_".
        SpecialNames.UNDERSCORE_FOR_UNUSED_VAR -> UNDERSCORE
        else -> name
    }

/**
 * This is only the innermost containing declaration. It is null when that is a function or
 * property rather than a class.
 */
internal val CheckerContext.containingClassSymbol: FirClassSymbol<*>?
    get() = containingDeclarations.lastOrNull() as? FirClassSymbol<*>

/**
 * True for `actual` declarations, and for value parameters whose nearest enclosing callable is `actual`.
 */
context(context: CheckerContext)
internal fun FirDeclaration.isActualizedDeclaration(): Boolean {
    if ((this as? FirMemberDeclaration)?.status?.isActual == true) return true

    // A value parameter takes the `actual` status of its nearest enclosing callable.
    if (this is FirValueParameter) {
        // This is the nearest enclosing callable. Without one, the parameter is not actual.
        return context.containingDeclarations
            .lastOrNull { it is FirCallableSymbol<*> }
            ?.let { (it as FirCallableSymbol<*>).rawStatus.isActual } == true
    }

    return false
}

/**
 * True for `expect` declarations and, unless [ExemptionProbe] is probing, for declarations nested in an
 * `expect` callable or classifier.
 */
context(context: CheckerContext)
internal fun FirDeclaration.isExpectedDeclaration(): Boolean {
    if ((this as? FirMemberDeclaration)?.status?.isExpect == true) return true
    // While probing, only the declaration's own expect flag counts, so an enclosing expect
    // declaration does not make this one expected.
    if (ExemptionProbe.probingActual) return false
    return context.containingDeclarations.any { symbol ->
        when (symbol) {
            is FirCallableSymbol<*> -> symbol.rawStatus.isExpect
            is FirClassLikeSymbol<*> -> symbol.rawStatus.isExpect
            else -> false
        }
    }
}

internal fun FirAnnotation.sameSourceAs(other: FirAnnotation): Boolean {
    // An annotation without a source element never matches, not even itself. Only the offset
    // ranges are compared, not the annotation class.
    val source = source ?: return false
    val otherSource = other.source ?: return false
    return source.startOffset == otherSource.startOffset && source.endOffset == otherSource.endOffset
}

/**
 * True for an annotation of class [classId] that [ExemptionProbe] is not currently ignoring.
 */
context(context: CheckerContext)
internal fun FirAnnotation.isEffective(classId: ClassId): Boolean =
    toAnnotationClassIdSafe(context.session) == classId && !ExemptionProbe.ignores(this, classId)

/** True iff [this] carries an effective [classId] annotation among its own annotations. */
context(context: CheckerContext)
internal fun FirAnnotationContainer.hasExemption(classId: ClassId): Boolean =
    annotations.any { it.isEffective(classId) }

/** Symbol form of [hasExemption], reading the symbol's resolved annotations. */
context(context: CheckerContext)
internal fun FirBasedSymbol<*>.hasExemption(classId: ClassId): Boolean =
    resolvedAnnotationsWithClassIds.any { it.isEffective(classId) }

context(context: CheckerContext)
internal fun FirBasedSymbol<*>.hasAnnotationOnActualOrExpect(classId: ClassId): Boolean {
    if (hasExemption(classId)) return true
    // This is false when there is no single matched expect, including for non-actual symbols.
    val matchedExpect = getSingleMatchedExpectForActualOrNull() ?: return false
    return matchedExpect.hasExemption(classId)
}

context(context: CheckerContext)
internal fun FirDeclaration.hasAnnotationOnActualOrExpect(classId: ClassId): Boolean =
    symbol.hasAnnotationOnActualOrExpect(classId)

/**
 * [hasExemption] on this parameter, or on the parameter at the same index of the matched expect
 * constructor when this parameter belongs to a constructor.
 */
context(context: CheckerContext)
internal fun FirValueParameterSymbol.hasExemptionOnParameterOrExpect(
    classId: ClassId,
): Boolean {
    if (hasExemption(classId)) return true
    // indexOf gives -1 when this parameter is not among the constructor's own parameters, and
    // getOrNull(-1) is null, so that case yields false. Parameters are paired with the expect
    // constructor by position only, never by name.
    val callableSymbol = containingDeclarationSymbol as? FirConstructorSymbol ?: return false
    val matchedExpectCallable = callableSymbol.getSingleMatchedExpectForActualOrNull() as? FirConstructorSymbol ?: return false
    val parameterIndex = callableSymbol.valueParameterSymbols.indexOf(this)
    val matchedExpectParameter = matchedExpectCallable.valueParameterSymbols.getOrNull(parameterIndex) ?: return false
    return matchedExpectParameter.hasExemption(classId)
}

/** True when any enclosing class, or its matched expect, carries [classId]. */
context(context: CheckerContext)
/**
 * Classes at any nesting depth count, not only the innermost.
 */
internal fun enclosingClassHasAnnotation(classId: ClassId): Boolean =
    context.containingDeclarations.any { it is FirClassSymbol<*> && it.hasAnnotationOnActualOrExpect(classId) }

context(context: CheckerContext)
internal fun FirDeclaration.hasAnnotationOnSelfOrEnclosingClass(classId: ClassId): Boolean =
    hasAnnotationOnActualOrExpect(classId) || enclosingClassHasAnnotation(classId)

/**
 * The Kotlin-source name of the declaration: a constructor reports as its containing class's simple
 * name rather than `<init>`.
 */
context(context: CheckerContext)
internal fun FirFunction.reportedName(): Name? {
    if (this is FirConstructor) {
        // This is null when the innermost containing declaration is not a class.
        return context.containingClassSymbol?.classId?.shortClassName
    }
    return (this as? FirSimpleFunction)?.name
}

/**
 * True for declarations that are part of the module's public API: written in source (real
 * or the property-from-parameter synthesis), not local, effectively public or `@PublishedApi`,
 * not unwatched by an annotation on themselves or an enclosing declaration, and admitted by
 * the configured API filters.
 */
context(context: CheckerContext)
internal fun FirMemberDeclaration.isWatchedPublicApi(): Boolean =
    source?.kind?.let { it == KtRealSourceElementKind || it == KtFakeSourceElementKind.PropertyFromParameter } == true &&
        status.visibility != Visibilities.Local &&
        (this as? FirRegularClass)?.isLocalCompat() != true &&
        ((status as? FirResolvedDeclarationStatus)?.effectiveVisibility ?: EffectiveVisibility.Local)
            .let { it.publicApi || publishedApiEffectiveVisibility?.publicApi == true } &&
        !isUnwatchedByAnnotation() &&
        passesApiFilters()

context(context: CheckerContext)
private fun FirMemberDeclaration.passesApiFilters(): Boolean {
    // With no configured filters every declaration passes.
    val filters = context.session.configuredApiFilters ?: return true
    val declaration = symbol
    val enclosing = enclosingDeclarationsWithFile() + declaration
    // Exclusion is checked before any inclusion rule, so an excluded declaration or enclosing
    // declaration stays out even if an include rule also matches it.
    if (filters.excludes(enclosing)) return false
    // With only exclusion rules, anything not excluded passes.
    if (!filters.hasInclusionRules) return true
    if (filters.includesAny(enclosing)) return true
    // A class that no include rule matches is still kept when at least one of its public source
    // members is included. Without this, the class of an included member would be filtered out.
    if (declaration is FirClassSymbol<*> && declaration.hasIncludedApiMember(filters)) return true
    val matchedExpectClass = when {
        // Only an actual class-like symbol consults its expect. It passes when the expect class
        // has an included member, even if the actual class has none.
        declaration !is FirClassLikeSymbol<*> || !declaration.rawStatus.isActual -> null
        else -> declaration.getSingleMatchedExpectForActualOrNull()
    }
    return matchedExpectClass is FirClassSymbol<*> && matchedExpectClass.hasIncludedApiMember(filters)
}

/**
 * The checker's containing declarations, with the containing file appended when it is not already present.
 */
context(context: CheckerContext)
private fun FirMemberDeclaration.enclosingDeclarationsWithFile(): List<FirBasedSymbol<*>> {
    // While probing, the chain is derived from the symbol itself rather than from the checker context.
    if (ExemptionProbe.probingActual) return symbol.enclosingDeclarationsOfSymbol()
    val enclosing = context.containingDeclarations
    val file = context.containingFileSymbol ?: return enclosing
    // The file is appended only when absent, so it never appears twice in the chain passed to the
    // filters.
    return if (file in enclosing) enclosing else enclosing + file
}

/**
 * Order is the owning property for an accessor or backing field, then containing classes from
 * innermost outward, then the file.
 */
internal fun FirBasedSymbol<*>.enclosingDeclarationsOfSymbol(): List<FirBasedSymbol<*>> = buildList {
    val owner = when (val symbol = this@enclosingDeclarationsOfSymbol) {
        is FirPropertyAccessorSymbol -> symbol.propertySymbol
        is FirBackingFieldSymbol -> symbol.propertySymbol
        else -> null
    }
    if (owner != null) add(owner)
    var enclosingClass = (owner ?: this@enclosingDeclarationsOfSymbol).getContainingClassSymbol()
    while (enclosingClass != null) {
        add(enclosingClass)
        enclosingClass = enclosingClass.getContainingClassSymbol()
    }
    // The file is looked up from the outermost collected symbol, or from the symbol itself when
    // nothing was collected. Symbols that are neither class-like nor callable add no file.
    sourceFileSymbol(lastOrNull() ?: this@enclosingDeclarationsOfSymbol)?.let(::add)
}

context(context: CheckerContext)
private fun FirClassSymbol<*>.hasIncludedApiMember(
    filters: ConfiguredApiFilters,
): Boolean {
    // processAllDeclarations offers no early exit. The flag skips the per-member checks once one
    // match is found.
    var included = false
    processAllDeclarations(context.session) { member ->
        if (!included && member is FirCallableSymbol<*> && member.isIncludedApiMember(filters)) {
            included = true
        }
    }
    return included
}

context(context: CheckerContext)
private fun FirCallableSymbol<*>.isIncludedApiMember(
    filters: ConfiguredApiFilters,
): Boolean {
    val sourceKind = source?.kind
    if (sourceKind != KtRealSourceElementKind && sourceKind != KtFakeSourceElementKind.PropertyFromParameter) return false
    val publicApi = resolvedStatus.effectiveVisibility.publicApi ||
        (fir as? FirMemberDeclaration)?.publishedApiEffectiveVisibility?.publicApi == true
    return publicApi &&
        filters.includes(this) &&
        filters.excludingPattern(this) == null &&
        !hasUnwatchedAnnotation()
}

/**
 * Like [isWatchedPublicApi], but excluding declarations whose own effective visibility is not public
 * (those public only through `@PublishedApi`).
 */
context(context: CheckerContext)
internal fun FirMemberDeclaration.isWatchedPublicSourceApi(): Boolean =
    isWatchedPublicApi() && !isPublishedApiOnly()

context(context: CheckerContext)
private fun FirMemberDeclaration.isUnwatchedByAnnotation(): Boolean =
    symbol.hasUnwatchedAnnotation() ||
        enclosingDeclarationsWithFile().any { it.hasUnwatchedAnnotation() }

context(context: CheckerContext)
internal fun FirBasedSymbol<*>.hasUnwatchedAnnotation(): Boolean =
    internalApiAnnotation() != null ||
        context.session.ignoredDeprecatedApi != null &&
        hasAnnotation(StandardClassIds.Annotations.Deprecated, context.session)

context(context: CheckerContext)
internal fun FirBasedSymbol<*>.internalApiAnnotation(): ClassId? {
    val session = context.session
    val configured = session.configuredInternalApiAnnotations
    // This is the first annotation whose class either carries the internal-API marker or is in the
    // configured set. Annotations whose class cannot be resolved are skipped.
    return apiAnnotations().firstNotNullOfOrNull { annotation ->
        val symbol = annotation.toAnnotationClassLikeSymbol(session) ?: return@firstNotNullOfOrNull null
        symbol.classId.takeIf {
            symbol.hasAnnotation(WatchdogClassIds.internalAnnotationMarker, session) ||
                configured?.contains(it) == true
        }
    }
}

/**
 * Resolved annotations of [this] symbol; property symbols also include the annotations of their
 * backing field.
 */
internal fun FirBasedSymbol<*>.apiAnnotations(): List<FirAnnotation> {
    // Backing-field annotations are included so that an annotation with a field target on a
    // property still counts.
    return when (this) {
        is FirPropertySymbol ->
            resolvedAnnotationsWithClassIds + (backingFieldSymbol?.resolvedAnnotationsWithClassIds.orEmpty())

        else -> resolvedAnnotationsWithClassIds
    }
}

/**
 * True when the declaration's own effective visibility is not public API.
 */
internal fun FirMemberDeclaration.isPublishedApiOnly(): Boolean {
    // A status that is not yet resolved is treated as Local, so such a declaration counts as not
    // public.
    val effective = (status as? FirResolvedDeclarationStatus)?.effectiveVisibility ?: EffectiveVisibility.Local
    return !effective.publicApi
}

internal fun FirClassSymbol<*>.isValueClass(): Boolean {
    val resolvedStatus = this.resolvedStatus
    // Both value classes and legacy inline classes count.
    return resolvedStatus.isValue || resolvedStatus.isInline
}

context(context: CheckerContext)
internal fun ConeKotlinType.erasedClassSymbol(): FirClassSymbol<*>? {
    // Only the first declared bound is followed. A parameter without bounds yields null.
    var type = upperBoundIfFlexible()
    val visitedTypeParameters = hashSetOf<FirTypeParameterSymbol>()

    // Follow type parameters through their first bound, stopping on cycles.
    while (type is ConeTypeParameterType) {
        val typeParameterSymbol = type.typeParameterSymbol
        // A repeated type parameter means a bound cycle such as T : U, U : T. Returning null stops
        // the loop from running forever, so a cyclic parameter has no erased class.
        if (!visitedTypeParameters.add(typeParameterSymbol)) return null
        val typeRef = typeParameterSymbol.resolvedBounds.firstOrNull()
                ?: return null
        type = typeRef.coneType.upperBoundIfFlexible() ?: return null
    }

    // Typealiases are expanded. Types that are not class-like after unwrapping yield null.
    val expandedType = (type as? ConeClassLikeType)
        ?.fullyExpandedType()
        ?: return null

    return expandedType.toClassSymbol()
}

context(context: CheckerContext)
internal fun FirValueParameterSymbol.acceptsTrailingLambda(): Boolean {
    // A vararg parameter never takes a trailing lambda, whatever its element type.
    if (isVararg) return false

    var type = resolvedReturnType
    if (type is ConeClassLikeType) {
        type = type.fullyExpandedType()
    }

    // A type-parameter type, including T & Any, accepts a lambda only when all its bounds are
    // function types.
    type.typeParameterSymbolOrNull()?.let { typeParameterSymbol ->
        return typeParameterSymbol.hasFunctionBounds(mutableSetOf())
    }

    // Reflection function types such as KFunction0 cannot receive a lambda literal.
    type.functionTypeKind(context.session)?.let { functionTypeKind ->
        return !functionTypeKind.isReflectType
    }

    // Any other type qualifies only as a SAM interface.
    return FirSamResolver(context.session, context.scopeSession).isSamType(type)
}

private fun ConeKotlinType.typeParameterSymbolOrNull(): FirTypeParameterSymbol? = when (this) {
    is ConeTypeParameterType -> typeParameterSymbol
    is ConeDefinitelyNotNullType -> (original as? ConeTypeParameterType)?.typeParameterSymbol
    else -> null
}

context(context: CheckerContext)
private fun FirTypeParameterSymbol.hasFunctionBounds(
    visitedTypeParameters: MutableSet<FirTypeParameterSymbol>,
): Boolean {
    // A parameter seen twice along one bound chain is cyclic and counts as not function-bounded.
    // That makes the enclosing all() false.
    if (!visitedTypeParameters.add(this)) return false

    // Every bound must qualify. A single non-function bound, such as T : Runnable and () -> Unit
    // together, rejects the parameter. An empty bound list makes all() return true.
    return resolvedBounds.all { bound ->
        val type = bound.coneType

        type.typeParameterSymbolOrNull()?.let { boundTypeParameter ->
            return@all boundTypeParameter.hasFunctionBounds(visitedTypeParameters)
        }

        val expandedType = (type as? ConeClassLikeType)
            ?.fullyExpandedType()
            ?: return@all false

        expandedType.functionTypeKind(context.session)?.let { functionTypeKind ->
            return@all !functionTypeKind.isReflectType
        }

        // The bare kotlin.Function base type also accepts a lambda.
        expandedType.lookupTag.classId == StandardClassIds.Function
    }
}

/** The simple name of the erased class when it is a value class, else null. */
context(context: CheckerContext)
internal fun ConeKotlinType.mangledValueClass(): Name? {
    val classSymbol = erasedClassSymbol() ?: return null
    return classSymbol.classId.shortClassName.takeIf { classSymbol.isValueClass() }
}

/** The value-class name of a member's return type, or null for non-members. */
context(context: CheckerContext)
internal fun FirCallableDeclaration.returnValueClassIfMember(): Name? =
    takeIf { dispatchReceiverType != null }?.returnTypeRef?.coneType?.mangledValueClass()

/**
 * The first value-class name in the signature: the receiver, then context parameters, then value
 * parameters, then the return type of a member.
 */
context(context: CheckerContext)
internal fun FirSimpleFunction.mangledValueClassInSignature(): Name? =
    receiverParameter?.typeRef?.coneType?.mangledValueClass()
        ?: contextParameters.firstNotNullOfOrNull { it.returnTypeRef.coneType.mangledValueClass() }
        ?: valueParameters.firstNotNullOfOrNull { it.returnTypeRef.coneType.mangledValueClass() }
        ?: returnValueClassIfMember()

/**
 * True when this member is neither open nor abstract and `@JvmExposeBoxed` is on it or on an enclosing
 * class (or on their matched expects).
 */
context(context: CheckerContext)
internal fun FirCallableDeclaration.hasEffectiveJvmExposeBoxed(): Boolean =
    status.modality != Modality.OPEN &&
        status.modality != Modality.ABSTRACT &&
        hasAnnotationOnSelfOrEnclosingClass(JvmStandardClassIds.JVM_EXPOSE_BOXED_ANNOTATION_CLASS_ID)

/**
 * True when the signature involves a value class, so the JVM name is mangled, and neither `@JvmName`
 * nor an effective `@JvmExposeBoxed` opts out.
 */
context(context: CheckerContext)
internal fun FirSimpleFunction.hasMangledJvmName(): Boolean =
    mangledValueClassInSignature() != null &&
        !hasAnnotationOnActualOrExpect(JvmStandardClassIds.Annotations.JvmName) &&
        !hasEffectiveJvmExposeBoxed()

/**
 * True when `@JvmSynthetic` hides [this] declaration from Java: on the declaration itself, or for
 * properties on the field (const or `@JvmField`) or on the getter and, for `var`, the setter.
 */
context(context: CheckerContext)
internal fun FirCallableDeclaration.isHiddenFromJavaWithJvmSynthetic(): Boolean {
    val session = context.session
    // A non-property is hidden only by its own annotation.
    val property = this as? FirProperty
        ?: return hasAnnotation(JvmStandardClassIds.JVM_SYNTHETIC_ANNOTATION_CLASS_ID, session)
    val annotation = JvmStandardClassIds.JVM_SYNTHETIC_ANNOTATION_CLASS_ID

    // A const or @JvmField property exposes its field to Java, so only the field annotation
    // decides and accessor annotations are ignored.
    if (property.status.isConst || property.hasJvmFieldAnnotation()) {
        return property.hasFieldAnnotation(annotation)
    }
    // The getter must be annotated. The setter matters only for a var.
    return property.hasAccessorAnnotation(
        property.getter,
        AnnotationUseSiteTarget.PROPERTY_GETTER,
        annotation,
    ) && (!property.isVar || property.hasAccessorAnnotation(
        property.setter,
        AnnotationUseSiteTarget.PROPERTY_SETTER,
        annotation,
    ))
}

context(context: CheckerContext)
internal fun FirProperty.hasJvmFieldAnnotation(): Boolean =
    hasAnnotation(JvmStandardClassIds.Annotations.JvmField, context.session) ||
        hasFieldAnnotation(JvmStandardClassIds.Annotations.JvmField)

context(context: CheckerContext)
internal fun FirProperty.hasFieldAnnotation(annotationClassId: ClassId): Boolean =
    backingField?.hasAnnotation(annotationClassId, context.session) == true ||
        hasAnnotationWithUseSiteTarget(AnnotationUseSiteTarget.FIELD, annotationClassId)

context(context: CheckerContext)
internal fun FirProperty.hasAccessorAnnotation(
    accessor: FirPropertyAccessor?,
    useSiteTarget: AnnotationUseSiteTarget,
    annotationClassId: ClassId,
): Boolean {
    return accessor?.hasAnnotation(annotationClassId, context.session) == true ||
            hasAnnotationWithUseSiteTarget(useSiteTarget, annotationClassId)
}

context(context: CheckerContext)
private fun FirProperty.hasAnnotationWithUseSiteTarget(
    useSiteTarget: AnnotationUseSiteTarget,
    annotationClassId: ClassId,
): Boolean = annotations.any {
    // Only annotations with exactly this use-site target match. Untargeted ones are ignored.
    it.useSiteTarget == useSiteTarget && it.toAnnotationClassIdSafe(context.session) == annotationClassId
}

/**
 * True for a callable written in real source with public effective visibility, when neither it nor an
 * enclosing declaration is unwatched by annotation and the configured API filters watch it.
 */
context(context: CheckerContext)
/**
 * Unlike isWatchedPublicApi, PropertyFromParameter sources are not accepted here. Null filters
 * pass because of the != false comparison.
 */
internal fun FirCallableSymbol<*>.isWatchedPublicSourceApiSibling(): Boolean =
    source?.kind == KtRealSourceElementKind &&
        resolvedStatus.effectiveVisibility.publicApi &&
        !listOf<FirBasedSymbol<*>>(this)
            .plus(enclosingDeclarationsOfSymbol())
            .any { it.hasUnwatchedAnnotation() } &&
        context.session.configuredApiFilters?.watches(listOf<FirBasedSymbol<*>>(this).plus(enclosingDeclarationsOfSymbol())) != false

private fun sourceFileSymbol(symbol: FirBasedSymbol<*>): FirFileSymbol? {
    // The session comes from the symbol's own module data, not from the checker context.
    val firProvider = symbol.moduleData.session.firProvider
    return when (symbol) {
        is FirClassLikeSymbol<*> -> firProvider.getFirClassifierContainerFileIfAny(symbol)
        is FirCallableSymbol<*> -> firProvider.getFirCallableContainerFile(symbol)
        else -> null
    }?.symbol
}

private val UNDERSCORE = Name.identifier("_")
private val reasonParameter = Name.identifier("reason")
private val descriptionParameter = Name.identifier("description")
private val otherReason = Name.identifier("OTHER")
private val selfExplanatoryReasons = setOf(
    Name.identifier("FOR_BACKWARDS_COMPATIBILITY"),
    Name.identifier("API_DESIGN"),
    Name.identifier("FOR_DEPRECATION"),
)

/**
 * The `reason` of an exemption annotation (`OTHER` when none is given) that is neither self-explanatory
 * nor accompanied by a non-blank `description`, else null.
 */
context(_: SessionHolder)
internal fun FirAnnotation.unexplainedExemptionReason(): Name? {
    // A missing reason defaults to OTHER. A reason that is not a resolvable enum entry yields
    // null.
    val reasonExpression = findArgumentByName(reasonParameter, false)
    val reason = if (reasonExpression != null) {
        val enumEntry = reasonExpression.extractEnumValueArgumentInfo() ?: return null
        enumEntry.enumEntryName ?: return null
    } else {
        otherReason
    }
    // The self-explanatory reasons FOR_BACKWARDS_COMPATIBILITY, API_DESIGN and FOR_DEPRECATION
    // never need a description.
    if (reason in selfExplanatoryReasons) return null
    // A blank description counts as none. For example, reason OTHER with description "   " returns
    // OTHER, and with "legacy" returns null.
    return reason.takeIf { getStringArgumentCompat(descriptionParameter).isNullOrBlank() }
}
