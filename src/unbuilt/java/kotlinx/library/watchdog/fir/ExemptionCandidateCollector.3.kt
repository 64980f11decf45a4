/*
 * Collects candidate exemption annotations for one API element. Callers pass in declaration
 * annotations, value parameters, parameter symbols and type parameters, and every path ends in
 * add, which keeps only annotations whose class id is in exemptions. A type reference is walked
 * twice: first its resolved cone type, using an explicit stack, then its written reference,
 * recursively. Candidates pile up in one shared list, and seenOffsets drops duplicates across
 * every call made on the same instance. Annotations without a source are kept only when
 * fromLibrary is set.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.KtRealSourceElementKind
import org.jetbrains.kotlin.fir.FirAnnotationContainer
import org.jetbrains.kotlin.fir.FirSession
import org.jetbrains.kotlin.fir.declarations.FirTypeParameter
import org.jetbrains.kotlin.fir.declarations.FirTypeParameterRef
import org.jetbrains.kotlin.fir.declarations.FirValueParameter
import org.jetbrains.kotlin.fir.declarations.toAnnotationClassIdSafe
import org.jetbrains.kotlin.fir.expressions.FirAnnotation
import org.jetbrains.kotlin.fir.symbols.impl.FirValueParameterSymbol
import org.jetbrains.kotlin.fir.types.ConeCapturedType
import org.jetbrains.kotlin.fir.types.ConeClassLikeType
import org.jetbrains.kotlin.fir.types.ConeDefinitelyNotNullType
import org.jetbrains.kotlin.fir.types.ConeFlexibleType
import org.jetbrains.kotlin.fir.types.ConeIntegerLiteralType
import org.jetbrains.kotlin.fir.types.ConeIntersectionType
import org.jetbrains.kotlin.fir.types.ConeKotlinTypeProjection
import org.jetbrains.kotlin.fir.types.ConeStubType
import org.jetbrains.kotlin.fir.types.ConeTypeParameterType
import org.jetbrains.kotlin.fir.types.ConeTypeVariableType
import org.jetbrains.kotlin.fir.types.ConeUnionType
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
 * Gathers exemption annotations located on one Kotlin API element.
 *
 * Annotations with real source are reported once per source offset range.
 */
private class ExemptionCandidateCollector(
    private val session: FirSession,
    private val exemptions: Set<ClassId>,
    private val fromLibrary: Boolean,
) {
    /**
     * Grows in call order across all public methods and is never cleared here.
     */
    val candidates = mutableListOf<ExemptionCandidate>()
    /**
     * Holds (startOffset, endOffset) pairs already added. An annotation reached by both the cone
     * walk and the written walk is therefore recorded once.
     */
    private val seenOffsets = HashSet<Pair<Int, Int>>()

    fun annotations(container: FirAnnotationContainer, kind: String) {
        // Rank 0 with a null group marks declaration-level annotations, and kind is also used as
        // the position.
        container.annotations.forEach { add(it, kind, 0, null, kind) }
    }

    /**
     * Annotations found here get rank 2 and the position "<position>/type". For example, position
     * "return" gives "return/type".
     */
    fun types(typeRef: FirTypeRef?, group: Any? = null, position: String) {
        // Walk the expanded cone type for type-use annotations, then the written type reference.
        typeRef?.coneTypeOrNull?.let { root ->
            val stack = mutableListOf(root)
            // The stack is last-in-first-out, so the type pushed last is visited first. This sets
            // the order of type-use candidates within one cone type.
            while (stack.isNotEmpty()) {
                val type = stack.popLast()

                type.customAnnotations.forEach { add(it, "typeUsage", 2, group, "$position/type") }

                when (type) {
                    // Both bounds are visited unless the flexible type is trivial.
                    is ConeFlexibleType -> {
                        stack += type.lowerBound
                        if (!type.isTrivial) stack += type.upperBound
                    }
                    is ConeDefinitelyNotNullType -> stack += type.original
                    is ConeIntersectionType -> stack += type.intersectedTypes
                    is ConeUnionType -> {
                        stack += type.primaryType
                        // Both the primary type and the rich error types of a union are searched.
                        stack += type.richErrorTypes
                    }
                    is ConeClassLikeType -> type.typeArguments.forEach {
                        (it as? ConeKotlinTypeProjection)?.let { nested -> stack += nested.type }
                    }
                    // These types are not traversed further.
                    is ConeCapturedType,
                    is ConeIntegerLiteralType,
                    is ConeTypeParameterType,
                    is ConeStubType,
                    is ConeTypeVariableType -> Unit
                }
            }
        }

        // The written pass runs even when coneTypeOrNull is null. Annotations seen by both passes
        // are deduplicated by offset in add.
        writtenTypes(typeRef, group, "$position/type")
    }

    private fun writtenTypes(typeRef: FirTypeRef?, group: Any?, position: String) {
        // For a resolved ref, the delegated written ref is walked when present, otherwise the ref
        // itself. A null input returns right away.
        val type = ((typeRef as? FirResolvedTypeRef)?.delegatedTypeRef ?: typeRef) ?: return
        type.annotations.forEach { add(it, "typeUsage", 2, group, position) }
        when (type) {
            is FirUserTypeRef -> type.qualifier.forEach { part ->
                part.typeArgumentList.typeArguments.forEach {
                    // Star projections are not FirTypeProjectionWithVariance, so they pass null
                    // and the recursive call returns at once.
                    writtenTypes((it as? FirTypeProjectionWithVariance)?.typeRef, group, position)
                }
            }
            is FirFunctionTypeRef -> {
                // A missing receiver or return ref is null and ends that branch. Context
                // parameters and value parameters follow in declaration order.
                writtenTypes(type.receiverTypeRef, group, position)
                type.contextParameterTypeRefs.forEach { writtenTypes(it, group, position) }
                type.parameters.forEach { writtenTypes(it.returnTypeRef, group, position) }
                writtenTypes(type.returnTypeRef, group, position)
            }
        }
    }

    fun parameters(
        parameters: List<FirValueParameter>,
        prefix: String,
        included: (FirValueParameter) -> Boolean = { true },
    ) {
        // The index counts every parameter, including ones the filter skips. So "prefix:2" always
        // means the third parameter in the list.
        parameters.forEachIndexed { index, parameter ->
            if (included(parameter)) {
                parameter.annotations.forEach {
                    // Using the parameter symbol as the group ties the parameter's own annotations
                    // to the annotations in its type.
                    add(it, "parameter", 1, parameter.symbol, "$prefix:$index")
                }
                types(parameter.returnTypeRef, parameter.symbol, "$prefix:$index")
            }
        }
    }

    fun parameter(parameter: FirValueParameterSymbol) {
        // This symbol-based variant reads resolved annotations and uses the fixed positions
        // "declaration" and "return/type", with no index.
        parameter.resolvedAnnotationsWithClassIds
            .forEach { add(it, "parameter", 1, parameter, "declaration") }
        types(parameter.resolvedReturnTypeRef, parameter, "return")
    }

    fun typeParameters(typeParameters: List<FirTypeParameterRef>) {
        typeParameters.forEachIndexed { index, parameter ->
            val parameterDeclaration = parameter as? FirTypeParameter ?: return@forEachIndexed
            parameterDeclaration.annotations.forEach {
                add(it, "typeParameter", 1, parameterDeclaration.symbol, "typeParameter:$index")
            }
            parameterDeclaration.bounds.forEach {
                // Every bound is walked with the same position, so all bounds of one parameter
                // share "typeParameter:<index>/type".
                types(it, parameterDeclaration.symbol, "typeParameter:$index")
            }
        }
    }

    private fun add(
        annotation: FirAnnotation,
        kind: String,
        rank: Int,
        group: Any?,
        position: String,
    ) {
        // An annotation whose class id cannot be resolved is dropped.
        val classId = annotation.toAnnotationClassIdSafe(session) ?: return
        if (classId !in exemptions) return
        val source = annotation.source
        if (source == null) {
            // Sourceless annotations skip the offset check, so visiting one twice adds it twice.
            if (fromLibrary) {
                candidates += ExemptionCandidate(annotation, classId, kind, rank, group, position)
            }
            return
        }
        // Only annotations with real source are kept, each source range once.
        if (source.kind != KtRealSourceElementKind) return
        // HashSet.add returns false for a pair already seen, so a second annotation with the same
        // range adds no candidate.
        if (seenOffsets.add(source.startOffset to source.endOffset)) {
            candidates += ExemptionCandidate(annotation, classId, kind, rank, group, position)
        }
    }
}
