/*
 * Collects the annotations whose class id is in the exemption set from declarations, value
 * parameters, type parameters and the types they use. Each match becomes a candidate tagged with a
 * kind, a rank, a group and a position string. Most entry points pass annotations straight to add.
 * The types method walks the resolved cone type first and then the written type reference tree, so
 * the same annotation can be reached twice. The add method dedupes real-source annotations by
 * offset range and keeps source-less ones only when fromLibrary is set.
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
import org.jetbrains.kotlin.fir.types.ConeDefinitelyNotNullType
import org.jetbrains.kotlin.fir.types.ConeFlexibleType
import org.jetbrains.kotlin.fir.types.ConeIntersectionType
import org.jetbrains.kotlin.fir.types.ConeKotlinType
import org.jetbrains.kotlin.fir.types.ConeKotlinTypeProjection
import org.jetbrains.kotlin.fir.types.FirFunctionTypeRef
import org.jetbrains.kotlin.fir.types.FirResolvedTypeRef
import org.jetbrains.kotlin.fir.types.FirTypeProjectionWithVariance
import org.jetbrains.kotlin.fir.types.FirTypeRef
import org.jetbrains.kotlin.fir.types.FirUserTypeRef
import org.jetbrains.kotlin.fir.types.coneTypeOrNull
import org.jetbrains.kotlin.fir.types.customAnnotations
import org.jetbrains.kotlin.name.ClassId

internal class ExemptionCandidateCollector(
  private val session: FirSession,
  private val exemptions: Set<ClassId>,
  private val fromLibrary: Boolean,
) {
  val candidates: MutableList<ExemptionCandidate> = ArrayList()
  /**
   * Holds the start and end offsets already accepted. It persists across all calls on this
   * instance, so repeating a call adds no new real-source candidates.
   */
  private val seenOffsets = HashSet<Pair<Int, Int>>()

  fun annotations(container: FirAnnotationContainer, kind: String) {
    // Declaration annotations get rank 0 and no group, and the kind string doubles as their
    // position.
    for (annotation in container.annotations) add(annotation, kind, 0, null, kind)
  }

  fun types(typeRef: FirTypeRef?, group: Any? = null, position: String) {
    if (typeRef != null) {
      val root = typeRef.coneTypeOrNull
      if (root != null) {
        // An explicit stack replaces recursion: popping the last element makes the walk
        // depth-first.
        val worklist = mutableListOf<ConeKotlinType>(root)
        while (worklist.isNotEmpty()) {
          val type = worklist.removeAt(worklist.lastIndex)
          val annotations = type.customAnnotations
          // Only annotations that isWrittenIn accepts for the given typeRef are passed on, and
          // rank 2 marks type usages.
          for (annotation in annotations) if (annotation.isWrittenIn(typeRef)) add(annotation, "typeUsage", 2, group, "$position/type")
          when (type) {
            is ConeFlexibleType -> {
              worklist += type.lowerBound
              // The upper bound of a trivial flexible type is skipped, while a non-trivial one has
              // both bounds visited.
              if (!type.isTrivial) worklist += type.upperBound
            }
            is ConeDefinitelyNotNullType -> worklist += type.original
            is ConeIntersectionType -> worklist += type.intersectedTypes
            else -> for (argument in type.typeArguments) {
              // Star projections carry no type and are skipped.
              if (argument is ConeKotlinTypeProjection) worklist += argument.type
            }
          }
        }
      }
    }
    // This runs even when typeRef is null or has no cone type, because writtenTypes returns early
    // on null. The "/type" suffix is added only here, not by writtenTypes.
    writtenTypes(typeRef, group, "$position/type")
  }

  private fun writtenTypes(typeRef: FirTypeRef?, group: Any?, position: String) {
    // The type reference behind a resolved one is preferred, so annotations are read from the
    // written form; otherwise typeRef itself is used.
    val target = (typeRef as? FirResolvedTypeRef)?.delegatedTypeRef ?: typeRef ?: return
    for (annotation in target.annotations) add(annotation, "typeUsage", 2, group, position)
    when (target) {
      is FirUserTypeRef -> {
        for (part in target.qualifier) {
          for (argument in part.typeArgumentList.typeArguments) {
            // A projection without a type gives null, and the recursive call then returns at once.
            val value = (argument as? FirTypeProjectionWithVariance)?.typeRef
            writtenTypes(value, group, position)
          }
        }
      }
      is FirFunctionTypeRef -> {
        // Visits the receiver, then context parameters, then value parameters, then the return
        // type.
        writtenTypes(target.receiverTypeRef, group, position)
        target.contextParameterTypeRefs.forEach { writtenTypes(it, group, position) }
        target.parameters.forEach { writtenTypes(it.returnTypeRef, group, position) }
        writtenTypes(target.returnTypeRef, group, position)
      }
      else -> Unit
    }
  }

  fun parameters(
    parameters: List<FirValueParameter>,
    prefix: String,
    included: (FirValueParameter) -> Boolean = { true },
  ) {
    parameters.forEachIndexed { index, parameter ->
      if (!included(parameter)) return@forEachIndexed
      // For example, prefix "value" and the third parameter give "value:2", and that parameter's
      // type annotations get "value:2/type".
      val position = "$prefix:$index"
      for (annotation in parameter.annotations) add(annotation, "parameter", 1, parameter.symbol, position)
      types(parameter.returnTypeRef, parameter.symbol, position)
    }
  }

  fun parameter(parameter: FirValueParameterSymbol) {
    // This is the symbol variant: it reads resolved annotations and the resolved type, with the
    // fixed positions "declaration" and "return/type".
    val annotations = parameter.resolvedAnnotationsWithClassIds
    for (annotation in annotations) add(annotation, "parameter", 1, parameter, "declaration")
    types(parameter.resolvedReturnTypeRef, parameter, "return")
  }

  fun typeParameters(typeParameters: List<FirTypeParameterRef>) {
    typeParameters.forEachIndexed { index, ref ->
      val parameter = ref as? FirTypeParameter ?: return@forEachIndexed
      val position = "typeParameter:$index"
      for (annotation in parameter.annotations) add(annotation, "typeParameter", 1, parameter.symbol, position)
      // All bounds share one position, for example "typeParameter:0/type".
      for (bound in parameter.bounds) types(bound, parameter.symbol, position)
    }
  }

  private fun add(
    annotation: FirAnnotation,
    kind: String,
    rank: Int,
    group: Any?,
    position: String,
  ) {
    // Annotations whose class id cannot be resolved are dropped.
    val classId = annotation.toAnnotationClassIdSafe(session) ?: return
    if (classId !in exemptions) return
    val source = annotation.source
    // Annotations without a source only count when they come from a library.
    if (source == null) {
      if (fromLibrary) {
        candidates +=
          ExemptionCandidate(
            annotation,
            classId,
            kind,
            rank,
            group,
            position,
          )
      }
      return
    }
    // Only real source elements count; annotations with any other source kind are dropped.
    if (source.kind != KtRealSourceElementKind) return
    // The same written annotation may be reached more than once; keep it only once per source range.
    if (seenOffsets.add(source.startOffset to source.endOffset)) {
      candidates +=
        ExemptionCandidate(
          annotation,
          classId,
          kind,
          rank,
          group,
          position,
        )
    }
  }
}
