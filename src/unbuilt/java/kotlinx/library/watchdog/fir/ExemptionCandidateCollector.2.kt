/*
 * Gathers the annotations in a given set of class ids that appear on declarations, value
 * parameters, type parameters and the types they use, and records each as an ExemptionCandidate
 * with a kind, rank, group and position label. The public entry points feed every annotation they
 * find into the private add, which resolves the class id, filters it and appends to one shared
 * list. Type references are walked twice: first the resolved cone type and its component types,
 * then the written type reference. Both walks go through the same set of source offsets, so an
 * annotation reached by both walks is kept once, with the labels from whichever call found it
 * first.
 */
package kotlinx.library.watchdog.fir

import kotlin.collections.ArrayList
import org.jetbrains.kotlin.KtRealSourceElementKind
import org.jetbrains.kotlin.fir.FirAnnotationContainer
import org.jetbrains.kotlin.fir.FirSession
import org.jetbrains.kotlin.fir.declarations.FirTypeParameter
import org.jetbrains.kotlin.fir.declarations.FirTypeParameterRef
import org.jetbrains.kotlin.fir.declarations.FirValueParameter
import org.jetbrains.kotlin.fir.declarations.toAnnotationClassIdSafe
import org.jetbrains.kotlin.fir.expressions.FirAnnotation
import org.jetbrains.kotlin.fir.symbols.impl.FirValueParameterSymbol
import org.jetbrains.kotlin.fir.types.ConeDefinitelyNotNullType
import org.jetbrains.kotlin.fir.types.ConeFlexibleType
import org.jetbrains.kotlin.fir.types.ConeIntersectionType
import org.jetbrains.kotlin.fir.types.ConeKotlinTypeProjection
import org.jetbrains.kotlin.fir.types.FirFunctionTypeRef
import org.jetbrains.kotlin.fir.types.FirResolvedTypeRef
import org.jetbrains.kotlin.fir.types.FirTypeProjectionWithVariance
import org.jetbrains.kotlin.fir.types.FirTypeRef
import org.jetbrains.kotlin.fir.types.FirUserTypeRef
import org.jetbrains.kotlin.fir.types.coneTypeOrNull
import org.jetbrains.kotlin.fir.types.customAnnotations
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.utils.addToStdlib.popLast

/**
 * Collects annotations whose [ClassId] is in [exemptions] from annotation containers,
 * value parameters, type parameters and types (both resolved cone types and the written
 * type references).
 *
 * @param fromLibrary when `true`, matching annotations without a source element
 *   (`annotation.source == null`) are accepted as candidates too.
 */
private class ExemptionCandidateCollector(
    private val session: FirSession,
    private val exemptions: Set<ClassId>,
    private val fromLibrary: Boolean,
) {
    /**
     * Candidates in the order they were found across all calls on this instance.
     */
    private val collected = ArrayList<ExemptionCandidate>()
    /**
     * Start and end offsets of every real-source annotation accepted so far, shared by all entry
     * points so that a range is accepted at most once.
     */
    private val seenOffsets = HashSet<Pair<Int, Int>>()

    /**
     * Returns the backing list itself, so later calls keep appending to the list a caller already
     * holds.
     */
    public val candidates: List<ExemptionCandidate>
        get() = collected

    /**
     * Declaration annotations get rank 0 and no group, and the kind string doubles as the position
     * label.
     */
    public fun annotations(container: FirAnnotationContainer, kind: String) {
        for (annotation in container.annotations) {
            add(annotation, kind, rank = 0, group = null, position = kind)
        }
    }

    /**
     * The position is extended with "/type" for every entry from both walks, so "p:0" becomes
     * "p:0/type".
     */
    public fun types(typeRef: FirTypeRef?, group: Any? = null, position: String) {
        // Annotations attached to the resolved cone type and its component types,
        // followed by annotations on the written type reference.
        if (typeRef != null) {
            val initialConeType = typeRef.coneTypeOrNull
            if (initialConeType != null) {
                // Iterative walk over the cone type, flexible bounds, definitely-not-null
                // originals, intersected types and type arguments.
                val stack = mutableListOf(initialConeType)
                while (stack.isNotEmpty()) {
                    // popLast makes this depth-first and last-in-first-out: for a type with
                    // arguments A and B, B is pushed last and visited first.
                    val coneType = stack.popLast()
                    for (annotation in coneType.customAnnotations) {
                        add(annotation, "typeUsage", rank = 2, group = group, position = "$position/type")
                    }
                    when (coneType) {
                        is ConeFlexibleType -> {
                            stack.add(coneType.lowerBound)
                            // For a trivial flexible type only the lower bound is visited.
                            if (!coneType.isTrivial) {
                                stack.add(coneType.upperBound)
                            }
                        }
                        is ConeDefinitelyNotNullType -> stack.add(coneType.original)
                        is ConeIntersectionType -> stack.addAll(coneType.intersectedTypes)
                        else -> {
                            // Only argument projections that carry a type are pushed, so
                            // projections without a type are not walked.
                            for (argument in coneType.typeArguments) {
                                if (argument is ConeKotlinTypeProjection) {
                                    stack.add(argument.type)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs after the cone walk, so an annotation seen by both walks keeps the entry made by
        // the cone walk; a null typeRef makes this a no-op.
        writtenTypes(typeRef, group, "$position/type")
    }

    private fun writtenTypes(typeRef: FirTypeRef?, group: Any?, position: String) {
        val resolved = typeRef as? FirResolvedTypeRef
        // Prefers the written reference behind a resolved type and falls back to the reference
        // itself; with neither there is nothing to walk.
        val source = resolved?.delegatedTypeRef ?: typeRef
            ?: return
        for (annotation in source.annotations) {
            add(annotation, "typeUsage", rank = 2, group = group, position = position)
        }
        when (source) {
            is FirUserTypeRef -> {
                // Each qualifier segment has its own argument list, so in Outer<A>.Inner<B> both A
                // and B are visited; arguments that are not variance projections are skipped.
                for (qualifierPart in source.qualifier) {
                    for (argument in qualifierPart.typeArgumentList.typeArguments) {
                        when (argument) {
                            is FirTypeProjectionWithVariance -> writtenTypes(argument.typeRef, group, position)
                            else -> {}
                        }
                    }
                }
            }
            is FirFunctionTypeRef -> {
                // Receiver, context parameters, value parameters and return type share the
                // caller's group and position, with no further suffix.
                writtenTypes(source.receiverTypeRef, group, position)
                source.contextParameterTypeRefs.forEach { writtenTypes(it, group, position) }
                source.parameters.forEach { writtenTypes(it.returnTypeRef, group, position) }
                writtenTypes(source.returnTypeRef, group, position)
            }
            else -> {}
        }
    }

    public fun parameters(
        parameters: List<FirValueParameter>,
        prefix: String,
        included: (FirValueParameter) -> Boolean = { true },
    ) {
        // The index counts every parameter, including those the filter rejects, so positions stay
        // stable: if the first parameter is excluded, the third is still "prefix:2".
        parameters.withIndex().forEach { (index, parameter) ->
            if (included(parameter)) {
                for (annotation in parameter.annotations) {
                    add(annotation, "parameter", rank = 1, group = parameter.symbol, position = "$prefix:$index")
                }
                types(parameter.returnTypeRef, parameter.symbol, "$prefix:$index")
            }
        }
    }

    /**
     * Works from a symbol's resolved annotations, labelling them "declaration" and the parameter's
     * type entries "return/type".
     */
    public fun parameter(parameter: FirValueParameterSymbol) {
        for (annotation in parameter.resolvedAnnotationsWithClassIds) {
            add(annotation, "parameter", rank = 1, group = parameter, position = "declaration")
        }
        types(parameter.resolvedReturnTypeRef, parameter, "return")
    }

    public fun typeParameters(typeParameters: List<FirTypeParameterRef>) {
        // The index counts every reference, including ones that are not type parameter
        // declarations and get skipped.
        typeParameters.withIndex().forEach { (index, typeParameterRef) ->
            // Only actual type parameter declarations are inspected.
            val typeParameter = typeParameterRef as? FirTypeParameter
                ?: return@forEach
            for (annotation in typeParameter.annotations) {
                add(annotation, "typeParameter", rank = 1, group = typeParameter.symbol, position = "typeParameter:$index")
            }
            // Bounds walk goes through `types` (coneType + writtenType).
            for (bound in typeParameter.bounds) {
                // All bounds of one type parameter share the position "typeParameter:i/type" and
                // the parameter's symbol as group.
                types(bound, typeParameter.symbol, "typeParameter:$index")
            }
        }
    }

    private fun add(annotation: FirAnnotation, kind: String, rank: Int, group: Any?, position: String) {
        // Annotations whose class id cannot be resolved are dropped.
        val classId = annotation.toAnnotationClassIdSafe(session) ?: return
        if (!exemptions.contains(classId)) return
        val source = annotation.source
        // Source-less matches bypass the offset set, so the same annotation reached twice is
        // recorded twice.
        if (source == null) {
            // Without a source element, the match is accepted only for library code.
            if (fromLibrary) {
                collected.add(ExemptionCandidate(annotation, classId, kind, rank, group, position))
            }
            return
        }
        // Only real source elements are kept; other kinds are dropped before the offset check, so
        // they never claim an offset range.
        if (source.kind != KtRealSourceElementKind) return
        // Each source range is recorded once.
        if (seenOffsets.add(source.startOffset to source.endOffset)) {
            collected.add(ExemptionCandidate(annotation, classId, kind, rank, group, position))
        }
    }

}
