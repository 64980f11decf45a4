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
import org.jetbrains.kotlin.fir.declarations.FirNamedFunction
import org.jetbrains.kotlin.fir.declarations.FirProperty
import org.jetbrains.kotlin.fir.declarations.FirPropertyAccessor
import org.jetbrains.kotlin.fir.declarations.FirRegularClass
import org.jetbrains.kotlin.fir.declarations.FirResolvedDeclarationStatus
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
import org.jetbrains.kotlin.fir.symbols.FirBasedSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirBackingFieldSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirCallableSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirClassLikeSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirClassSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirFunctionSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirFileSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirPropertyAccessorSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirPropertySymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirTypeParameterSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirValueParameterSymbol
import org.jetbrains.kotlin.fir.types.ConeClassLikeType
import org.jetbrains.kotlin.fir.types.ConeDefinitelyNotNullType
import org.jetbrains.kotlin.fir.types.ConeKotlinType
import org.jetbrains.kotlin.fir.types.ConeTypeParameterType
import org.jetbrains.kotlin.fir.types.FirTypeRef
import org.jetbrains.kotlin.fir.types.coneType
import org.jetbrains.kotlin.fir.types.functionTypeKind
import org.jetbrains.kotlin.fir.types.upperBoundIfFlexible
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.JvmStandardClassIds
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.name.SpecialNames
import org.jetbrains.kotlin.name.StandardClassIds

/**
 * Enum entries and any other kind give null.
 */
internal val FirRegularClass.kindParameterValue: String?
    get() = when (this.classKind) {
        ClassKind.CLASS -> "class"
        ClassKind.INTERFACE -> "interface"
        ClassKind.OBJECT -> "object"
        ClassKind.ENUM_CLASS -> "enumClass"
        ClassKind.ANNOTATION_CLASS -> "annotationClass"
        else -> null
    }

/**
 * The compiler renames an unused `_` parameter to a special name; this restores `_` as written in
 * source.
 */
internal val FirValueParameter.sourceName: Name
    get() = if (this.name == SpecialNames.UNDERSCORE_FOR_UNUSED_VAR) UNDERSCORE else this.name

/**
 * The innermost containing declaration if it is a class, else null.
 */
internal val CheckerContext.containingClassSymbol: FirClassSymbol<*>?
    get() = containingDeclarations.lastOrNull() as? FirClassSymbol<*>

/** True for an actual declaration, either declared `actual` or (for a value parameter) in an `actual` signature. */
context(context: CheckerContext)
internal fun FirDeclaration.isActualizedDeclaration(): Boolean {
    // A value parameter has no status of its own, so the innermost enclosing callable (found with
    // findLast) decides.
    return (this as? FirMemberDeclaration)?.status?.isActual == true ||
        (this is FirValueParameter &&
            context.containingDeclarations.findLast { it is FirCallableSymbol<*> }
                ?.let { (it as FirCallableSymbol<*>).rawStatus.isActual } == true)
}

/**
 * True for an `expect` declaration or one nested under an `expect` class or callable. While
 * [ExemptionProbe.probingActual] is set, only the declaration's own `expect` status counts.
 */
context(context: CheckerContext)
internal fun FirDeclaration.isExpectedDeclaration(): Boolean =
    (this as? FirMemberDeclaration)?.status?.isExpect == true ||
        (!ExemptionProbe.probingActual &&
            context.containingDeclarations.any {
                // Any enclosing expect class or callable counts, not just the innermost one.
                when (it) {
                    is FirCallableSymbol<*> -> it.rawStatus.isExpect
                    is FirClassLikeSymbol<*> -> it.rawStatus.isExpect
                    else -> false
                }
            })

/**
 * True when this annotation and [other] both have a source, with the same start and end offsets.
 */
internal fun FirAnnotation.sameSourceAs(other: FirAnnotation): Boolean {
    // Unlike isWrittenIn, a missing source here means "not the same", never a match.
    val thisSource = this.source ?: return false
    val otherSource = other.source ?: return false
    return thisSource.startOffset == otherSource.startOffset && thisSource.endOffset == otherSource.endOffset
}

/**
 * False when this annotation lies outside [typeRef]'s source, i.e. it came with the expansion of a type alias;
 * true when either has no source.
 */
internal fun FirAnnotation.isWrittenIn(typeRef: FirTypeRef): Boolean {
    // A missing source on either side counts as written in the type, so the annotation is kept
    // rather than treated as coming from a type alias.
    val own = source ?: return true
    val outer = typeRef.source ?: return true
    // Containment includes both ends. For example, an annotation at 10..20 inside a type reference
    // at 5..30 counts as written there, but one at 2..8 does not.
    return own.startOffset >= outer.startOffset && own.endOffset <= outer.endOffset
}

/**
 * Whether this annotation is of [classId] and not ignored by [ExemptionProbe], i.e. counts as an exemption.
 */
context(context: CheckerContext)
internal fun FirAnnotation.isEffective(classId: ClassId): Boolean =
    this.toAnnotationClassIdSafe(context.session) == classId && !ExemptionProbe.ignores(this, classId)

context(context: CheckerContext)
internal fun FirAnnotationContainer.hasExemption(classId: ClassId): Boolean {
    return annotations.any { it.isEffective(classId) }
}

/**
 * Like the container overload, but reads the symbol's resolved annotations.
 */
context(context: CheckerContext)
internal fun FirBasedSymbol<*>.hasExemption(classId: ClassId): Boolean {
    return resolvedAnnotationsWithClassIds.any { it.isEffective(classId) }
}

/**
 * Whether the symbol carries the exemption annotation, or, when it belongs to an actual declaration, whether
 * its unique expect counterpart carries it. An exemption is satisfied by annotating either side.
 */
context(context: CheckerContext)
internal fun FirBasedSymbol<*>.hasAnnotationOnActualOrExpect(classId: ClassId): Boolean {
    if (hasExemption(classId)) return true
    // Without a single matched expect, i.e. not actual or ambiguous, there is no fallback.
    val expect = getSingleMatchedExpectForActualOrNull() ?: return false
    return expect.hasExemption(classId)
}

context(context: CheckerContext)
internal fun FirDeclaration.hasAnnotationOnActualOrExpect(classId: ClassId): Boolean =
    symbol.hasAnnotationOnActualOrExpect(classId)

/**
 * Whether the parameter carries the exemption annotation, or, for a parameter of an actual function or constructor,
 * whether the matching parameter of the unique expect function or constructor carries it.
 */
context(context: CheckerContext)
internal fun FirValueParameterSymbol.hasExemptionOnParameterOrExpect(classId: ClassId): Boolean {
    if (hasExemption(classId)) return true
    val function = containingDeclarationSymbol as? FirFunctionSymbol<*> ?: return false
    // Parameters are looked up by index. If this symbol is not in the function's own list, indexOf
    // gives -1, getOrNull yields null and the result is false.
    val expectFunction = function.getSingleMatchedExpectForActualOrNull() as? FirFunctionSymbol<*> ?: return false
    // Expect and actual parameters are matched by position.
    val expectParameter = expectFunction.valueParameterSymbols.getOrNull(
        function.valueParameterSymbols.indexOf(this)
    ) ?: return false
    return expectParameter.hasExemption(classId)
}

/**
 * Whether an enclosing class (or its expect counterpart) is annotated with that exemption.
 */
context(context: CheckerContext)
internal fun enclosingClassHasAnnotation(classId: ClassId): Boolean {
    // Each enclosing class is checked with its own expect counterpart, not only the innermost
    // class.
    return context.containingDeclarations.any {
        it is FirClassSymbol<*> && it.hasAnnotationOnActualOrExpect(classId)
    }
}

/** Whether the declaration or any enclosing class carries the exemption annotation (see [enclosingClassHasAnnotation]). */
context(context: CheckerContext)
internal fun FirDeclaration.hasAnnotationOnSelfOrEnclosingClass(classId: ClassId): Boolean {
    return hasAnnotationOnActualOrExpect(classId) || enclosingClassHasAnnotation(classId)
}

/** The class name for a constructor, the function name for a named function, else null. */
context(context: CheckerContext)
internal fun FirFunction.reportedName(): Name? {
    return if (this is FirConstructor) {
        // Null when the checker context has no containing class.
        context.containingClassSymbol?.classId?.shortClassName
    } else {
        (this as? FirNamedFunction)?.name
    }
}

private val reasonParameter = Name.identifier("reason")
private val descriptionParameter = Name.identifier("description")

private val UNDERSCORE = Name.identifier("_")
private val otherReason = Name.identifier("OTHER")
/**
 * With one of these reasons no description is required.
 */
private val selfExplanatoryReasons = setOf(
    Name.identifier("FOR_BACKWARDS_COMPATIBILITY"),
    Name.identifier("API_DESIGN"),
    Name.identifier("FOR_DEPRECATION")
)

/**
 * Whether the declaration is in the public API surface this tool watches: a non-local source declaration that
 * is public API by effective visibility or as `@PublishedApi`, not unwatched by annotation and passing the
 * configured API filters.
 *
 * A source element kind of `PropertyFromParameter`, e.g. for a constructor `val a: Int`, is OK.
 */
context(context: CheckerContext)
internal fun FirMemberDeclaration.isWatchedPublicApi(): Boolean {
    val sourceKind = source?.kind
    // Other fake source kinds, i.e. generated declarations, are never watched.
    if (sourceKind != KtRealSourceElementKind && sourceKind != KtFakeSourceElementKind.PropertyFromParameter) {
        return false
    }
    if (status.visibility == Visibilities.Local || (this is FirRegularClass && isLocalCompat)) {
        return false
    }

    // Without a resolved status the declaration is treated as local, so only `@PublishedApi` can
    // still make it public.
    val effectiveVisibility = (status as? FirResolvedDeclarationStatus)
        ?.effectiveVisibility
        ?: EffectiveVisibility.Local

    // For example, an internal `@PublishedApi` function passes through the published-API effective
    // visibility.
    if (!effectiveVisibility.publicApi && publishedApiEffectiveVisibility?.publicApi != true) {
        return false
    }
    return !isUnwatchedByAnnotation() && passesApiFilters()
}

/**
 * Honors the configured API filters: a declaration is watched only if no exclude rule matches and, when there
 * are include rules, one of them matches.
 */
context(context: CheckerContext)
private fun FirMemberDeclaration.passesApiFilters(): Boolean {
    // With no filters configured, every declaration passes.
    val filters = context.session.configuredApiFilters ?: return true
    val selfSymbol = this.symbol
    // A declaration is matched together with its enclosing declarations and its file.
    val declarationContext = enclosingDeclarationsWithFile() + selfSymbol
    // Exclusion wins over inclusion: an excluded declaration is never watched, even if an
    // inclusion rule also matches it.
    if (filters.excludes(declarationContext)) return false
    // Without inclusion rules, everything that is not excluded is watched.
    if (!filters.hasInclusionRules) return true
    if (filters.includesAny(declarationContext)) return true
    // A class is also included when one of its members matches an inclusion rule.
    if (selfSymbol is FirClassSymbol<*> && selfSymbol.hasIncludedApiMember(filters)) {
        return true
    }
    // For an actual class, the members of its expect class count as well.
    val expect = (selfSymbol as? FirClassLikeSymbol<*>)
        ?.takeIf { it.rawStatus.isActual }
        ?.getSingleMatchedExpectForActualOrNull()
    // Only an actual class with a single matched expect class gets this fallback. A non-actual
    // class, or an ambiguous match, stops here with false.
    return expect is FirClassSymbol<*> && expect.hasIncludedApiMember(filters)
}

context(context: CheckerContext)
private fun FirMemberDeclaration.enclosingDeclarationsWithFile(): List<FirBasedSymbol<*>> {
    if (ExemptionProbe.probingActual) {
        // While probing an actual, use the symbol's own declaration chain rather than the live checker context.
        return symbol.enclosingDeclarationsOfSymbol()
    }

    val declarationContext = context.containingDeclarations
    // Without a file symbol, the context is matched as it is.
    val fileSymbol = context.containingFileSymbol ?: return declarationContext
    // The file symbol is appended only if absent, so it never appears twice.
    return if (declarationContext.contains(fileSymbol)) declarationContext else declarationContext + fileSymbol
}

/**
 * The enclosing declarations of a symbol, innermost first, followed by its source file: for an accessor or
 * backing field its property comes first, then the containing classes.
 */
internal fun FirBasedSymbol<*>.enclosingDeclarationsOfSymbol(): List<FirBasedSymbol<*>> {
    // Example: the getter of property p in class B, nested in class A, yields [p, B, A, file of
    // A]. A top-level function yields just [its file].
    val property = when (this) {
        is FirPropertyAccessorSymbol -> propertySymbol
        is FirBackingFieldSymbol -> propertySymbol
        else -> null
    }
    val declarationContext: List<FirBasedSymbol<*>> = listOfNotNull(property) +
        generateSequence((property ?: this).getContainingClassSymbol()) {
            it.getContainingClassSymbol()
        }
    // The file is looked up from the outermost entry, or from the symbol itself when there is no
    // enclosing declaration. When no file is found, the list simply ends without one.
    return declarationContext + listOfNotNull((declarationContext.lastOrNull() ?: this).sourceFileSymbol())
}

context(context: CheckerContext)
private fun FirClassSymbol<*>.hasIncludedApiMember(filters: ConfiguredApiFilters): Boolean {
    var included = false
    // processAllDeclarations cannot stop early, so the flag skips further member checks once one
    // member matched.
    processAllDeclarations(context.session) { declaration ->
        if (!included &&
            declaration is FirCallableSymbol<*> &&
            declaration.isIncludedApiMember(filters)
        ) {
            included = true
        }
    }
    return included
}

context(context: CheckerContext)
private fun FirCallableSymbol<*>.isIncludedApiMember(filters: ConfiguredApiFilters): Boolean {
    val sourceKind = source?.kind
    if (sourceKind != KtRealSourceElementKind && sourceKind != KtFakeSourceElementKind.PropertyFromParameter) {
        return false
    }
    val publicApi = resolvedStatus.effectiveVisibility.publicApi ||
        (fir as? FirMemberDeclaration)?.publishedApiEffectiveVisibility?.publicApi == true
    // Only the member's own unwatched annotation is checked here, not those of its enclosing
    // declarations.
    return publicApi && filters.includes(this) && filters.excludingPattern(this) == null && !hasUnwatchedAnnotation()
}

/**
 * Whether the declaration is watched public API and not only `@PublishedApi` (see [isPublishedApiOnly]).
 */
context(context: CheckerContext)
internal fun FirMemberDeclaration.isWatchedPublicSourceApi(): Boolean {
    return isWatchedPublicApi() && !isPublishedApiOnly()
}

/** Whether the declaration or any enclosing declaration carries an unwatched annotation. */
context(context: CheckerContext)
private fun FirMemberDeclaration.isUnwatchedByAnnotation(): Boolean =
    symbol.hasUnwatchedAnnotation() ||
        enclosingDeclarationsWithFile().any { it.hasUnwatchedAnnotation() }

/**
 * Whether the symbol carries an internal-API annotation (see [internalApiAnnotation]), or declares
 * `@Deprecated` while deprecated API is configured to be ignored.
 */
context(context: CheckerContext)
internal fun FirBasedSymbol<*>.hasUnwatchedAnnotation(): Boolean {
    // Operator precedence makes this `internal || (ignored-deprecated configured && @Deprecated)`,
    // so an internal-API annotation alone always suffices, while `@Deprecated` counts only when
    // deprecated API is configured to be ignored.
    return internalApiAnnotation() != null ||
        context.session.ignoredDeprecatedApi != null &&
        hasAnnotation(StandardClassIds.Annotations.Deprecated, context.session)
}

/**
 * The ClassId of the first annotation (on the declaration itself or, for a property, its backing field) whose
 * class is annotated with [WatchdogClassIds.internalAnnotationMarker] or is among the configured internal API
 * annotations. Returns null for a non-internal declaration.
 */
context(context: CheckerContext)
internal fun FirBasedSymbol<*>.internalApiAnnotation(): ClassId? {
    val session = context.session
    val configured = session.configuredInternalApiAnnotations
    // Property annotations come before backing-field ones, so the first matching annotation in
    // that order is returned.
    for (annotation in apiAnnotations()) {
        val annotationClass = annotation.toAnnotationClassLikeSymbol(session) ?: continue
        val classId = annotationClass.classId
        // With no configured annotations, only the marker meta-annotation makes an annotation
        // internal.
        if (annotationClass.hasAnnotation(WatchdogClassIds.internalAnnotationMarker, session) ||
            configured?.contains(classId) == true
        ) {
            return classId
        }
    }
    return null
}

internal fun FirBasedSymbol<*>.apiAnnotations(): List<FirAnnotation> {
    return when (this) {
        is FirPropertySymbol ->
            resolvedAnnotationsWithClassIds + backingFieldSymbol?.resolvedAnnotationsWithClassIds.orEmpty()
        else -> resolvedAnnotationsWithClassIds
    }
}

/**
 * True when the declaration's effective visibility is not public API, i.e. it is watched only as `@PublishedApi`.
 * Without a resolved status the visibility is taken as local.
 */
internal fun FirMemberDeclaration.isPublishedApiOnly(): Boolean {
    // For example, an internal `@PublishedApi` declaration is published-only, while a public one
    // is not.
    val effectiveVisibility = (status as? FirResolvedDeclarationStatus)?.effectiveVisibility
        ?: EffectiveVisibility.Local
    return !effectiveVisibility.publicApi
}

internal fun FirClassSymbol<*>.isValueClass(): Boolean {
    // `isInline` also covers the older `inline class` form.
    return resolvedStatus.let { it.isValue || it.isInline }
}

/**
 * The class symbol this type erases to, following the first bound of type parameters; null for a cycle of
 * type parameters or a type without a class.
 */
context(context: CheckerContext)
internal fun ConeKotlinType.erasedClassSymbol(): FirClassSymbol<*>? {
    // Flexible types are reduced to their upper bound before and after each bound step. The
    // visited set is created only once a type parameter is met.
    var type: ConeKotlinType = upperBoundIfFlexible()
    var visitedTypeParameters: MutableSet<FirTypeParameterSymbol>? = null
    while (type is ConeTypeParameterType) {
        val typeParameter = type.typeParameterSymbol
        val visited = visitedTypeParameters
            ?: mutableSetOf<FirTypeParameterSymbol>().also { visitedTypeParameters = it }
        // A cycle such as `T : U`, `U : T` returns null instead of looping.
        if (!visited.add(typeParameter)) return null
        // Only the first bound is followed. For `T : CharSequence` the result is the CharSequence
        // class, and a parameter without resolved bounds gives null.
        type = typeParameter.resolvedBounds.firstOrNull()?.coneType?.upperBoundIfFlexible() ?: return null
    }
    // Type aliases are expanded, so an alias of a value class erases to that class.
    return (type as? ConeClassLikeType)?.fullyExpandedType()?.toClassSymbol()
}

/**
 * Whether this value parameter can receive a function literal passed outside the parentheses ("trailing lambda"),
 * i.e. it is not a vararg and its expanded type is a non-reflect function type, a type parameter bounded by
 * function types, or a SAM type.
 */
context(context: CheckerContext)
internal fun FirValueParameterSymbol.acceptsTrailingLambda(): Boolean {
    // A vararg parameter never takes a trailing lambda, whatever its element type.
    if (isVararg) return false

    // Type aliases are expanded. Type parameter types are passed on unchanged and handled below.
    val type = resolvedReturnType.let { type ->
        if (type is ConeClassLikeType) {
            type.fullyExpandedType()
        } else {
            type
        }
    }

    // A definitely-non-null `T & Any` is unwrapped to T as well.
    type.typeParameterSymbolOrNull()?.let { typeParameter ->
        return typeParameter.hasFunctionBounds(mutableSetOf())
    }

    // Reflection kinds such as KFunction do not accept a lambda.
    type.functionTypeKind(context.session)?.let { functionKind ->
        return !functionKind.isReflectType
    }
    // The SAM check comes last, after function types and type parameters have returned.
    return FirSamResolver(context.session, context.scopeSession).isSamType(type)
}

private fun ConeKotlinType.typeParameterSymbolOrNull(): FirTypeParameterSymbol? {
    return when (this) {
        is ConeTypeParameterType -> typeParameterSymbol
        is ConeDefinitelyNotNullType -> (original as? ConeTypeParameterType)?.typeParameterSymbol
        else -> null
    }
}

context(context: CheckerContext)
private fun FirTypeParameterSymbol.hasFunctionBounds(
    visited: MutableSet<FirTypeParameterSymbol>,
): Boolean {
    // Revisiting a type parameter returns false, so a cycle of bounds makes the whole all() false.
    if (!visited.add(this)) return false

    // Every bound must be function-like. For example, `T : () -> Unit` qualifies, but `T : () ->
    // Unit, T : Comparable<T>` does not.
    return resolvedBounds.all { bound ->
        val boundType = bound.coneType
        val typeParameter = boundType.typeParameterSymbolOrNull()
        if (typeParameter != null) {
            return@all typeParameter.hasFunctionBounds(visited)
        }

        val expandedType = (boundType as? ConeClassLikeType)?.fullyExpandedType() ?: return@all false
        val functionKind = expandedType.functionTypeKind(context.session)

        if (functionKind != null) {
            !functionKind.isReflectType
        } else {
            // A bound of plain `kotlin.Function` also counts.
            expandedType.lookupTag.classId == StandardClassIds.Function
        }
    }
}

/**
 * @return the short name of the value class this type erases to, null otherwise.
 */
context(context: CheckerContext)
internal fun ConeKotlinType.mangledValueClass(): Name? {
    return erasedClassSymbol()?.let {
        it.classId.shortClassName.takeIf { _ -> it.isValueClass() }
    }
}

/**
 * For a member (a declaration with a dispatch receiver), the value class of its return type; null otherwise.
 */
context(context: CheckerContext)
internal fun FirCallableDeclaration.returnValueClassIfMember(): Name? {
    // The return type counts only for declarations with a dispatch receiver.
    return if (dispatchReceiverType != null) returnTypeRef.coneType.mangledValueClass() else null
}

context(context: CheckerContext)
/**
 * The first value class found wins, in the order extension receiver, context parameters, value
 * parameters, then the return type of a member.
 */
internal fun FirNamedFunction.mangledValueClassInSignature(): Name? {
    return receiverParameter?.typeRef?.coneType?.mangledValueClass()
        ?: contextParameters.firstNotNullOfOrNull { it.returnTypeRef.coneType.mangledValueClass() }
        ?: valueParameters.firstNotNullOfOrNull { it.returnTypeRef.coneType.mangledValueClass() }
        ?: returnValueClassIfMember()
}

/**
 * Whether the declaration is neither open nor abstract and `@JvmExposeBoxed` is on it, its expect counterpart
 * or an enclosing class.
 */
context(context: CheckerContext)
internal fun FirCallableDeclaration.hasEffectiveJvmExposeBoxed(): Boolean {
    // Open and abstract declarations never count as effectively exposed boxed, wherever the
    // annotation sits.
    return status.modality.let { it != Modality.OPEN && it != Modality.ABSTRACT } &&
        hasAnnotationOnSelfOrEnclosingClass(JvmStandardClassIds.JVM_EXPOSE_BOXED_ANNOTATION_CLASS_ID)
}

/** A value class in the signature mangles the JVM name, unless `@JvmName` or an effective `@JvmExposeBoxed` applies. */
context(context: CheckerContext)
internal fun FirNamedFunction.hasMangledJvmName(): Boolean {
    return mangledValueClassInSignature() != null &&
        !hasAnnotationOnActualOrExpect(JvmStandardClassIds.Annotations.JvmName) &&
        !hasEffectiveJvmExposeBoxed()
}

/**
 * Whether `@JvmSynthetic` hides the declaration from Java: on the declaration itself for a non-property, on the
 * backing field for a const or `@JvmField` property, or else on its getter (and setter for a `var`).
 */
context(context: CheckerContext)
internal fun FirCallableDeclaration.isHiddenFromJavaWithJvmSynthetic(): Boolean {
    val session = context.session
    val annotation = JvmStandardClassIds.JVM_SYNTHETIC_ANNOTATION_CLASS_ID
    return when (this) {
        is FirProperty -> when {
            // A const or `@JvmField` property is checked on its field only, since no accessors are
            // involved.
            status.isConst || hasJvmFieldAnnotation() ->
                hasFieldAnnotation(annotation)
            else -> hasAccessorAnnotation(getter, AnnotationUseSiteTarget.PROPERTY_GETTER, annotation) &&
                (!isVar || hasAccessorAnnotation(setter, AnnotationUseSiteTarget.PROPERTY_SETTER, annotation))
        }
        else -> hasAnnotation(annotation, session)
    }
}

context(context: CheckerContext)
internal fun FirProperty.hasJvmFieldAnnotation(): Boolean {
    val annotation = JvmStandardClassIds.Annotations.JvmField
    // Either an untargeted `@JvmField` on the property or one on its field counts.
    return hasAnnotation(annotation, context.session) || hasFieldAnnotation(annotation)
}

context(context: CheckerContext)
internal fun FirProperty.hasFieldAnnotation(annotationClassId: ClassId): Boolean {
    // This matches both the backing field's own annotations and `@field:` annotations kept on the
    // property.
    return backingField?.hasAnnotation(annotationClassId, context.session) == true ||
        hasAnnotationWithUseSiteTarget(AnnotationUseSiteTarget.FIELD, annotationClassId)
}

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
    annotation: ClassId,
): Boolean {
    return annotations.any {
        it.useSiteTarget == useSiteTarget &&
            it.toAnnotationClassIdSafe(context.session) == annotation
    }
}

/**
 * Whether a callable symbol, e.g. an overload sibling known only as a symbol, is real-source public API that is
 * not unwatched by an annotation on it or its enclosing declarations and file, and is watched by the configured
 * API filters.
 */
context(context: CheckerContext)
internal fun FirCallableSymbol<*>.isWatchedPublicSourceApiSibling(): Boolean {
    // Only real source counts here, with no PropertyFromParameter kind and no `@PublishedApi`
    // fallback, unlike isWatchedPublicApi.
    if (source?.kind != KtRealSourceElementKind || !resolvedStatus.effectiveVisibility.publicApi) {
        return false
    }
    // The enclosing chain includes the file symbol, so file-level filters apply too.
    val chain = listOf(this) + enclosingDeclarationsOfSymbol()
    return chain.none { it.hasUnwatchedAnnotation() } &&
        context.session.configuredApiFilters?.watches(chain) != false
}

private fun FirBasedSymbol<*>.sourceFileSymbol(): FirFileSymbol? {
    // The file is looked up through the symbol's own module session; symbols that are neither
    // class-like nor callable have no file.
    val provider = moduleData.session.firProvider
    return when (this) {
        is FirClassLikeSymbol<*> -> provider.getFirClassifierContainerFileIfAny(this)
        is FirCallableSymbol<*> -> provider.getFirCallableContainerFile(this)
        else -> null
    }?.symbol
}

/**
 * For an exemption annotation, the `reason` value (the default `OTHER` when absent) if it is not one of the
 * [selfExplanatoryReasons] and there is no non-blank `description`; else null. Also null when the `reason`
 * argument is not a readable enum entry.
 */
context(_: SessionHolder)
internal fun FirAnnotation.unexplainedExemptionReason(): Name? {
    // An absent `reason` argument falls back to `OTHER`. A present argument that is not a readable
    // enum entry gives null, so no reason is reported for it.
    val reason = findArgumentByName(reasonParameter, false)
        ?.extractEnumValueArgumentInfo()
        ?.enumEntryName
        ?: otherReason.takeIf { findArgumentByName(reasonParameter, false) == null }

    if (reason == null || selfExplanatoryReasons.contains(reason)) {
        return null
    }

    val description = getStringArgumentCompat(contextOf<SessionHolder>(), descriptionParameter)
    // A blank description such as "  " counts as missing, so the reason is still reported.
    return if (description.isNullOrBlank()) reason else null
}
