/*
 * Reports a missing explanation on any exemption annotation, meaning one whose class is in
 * WatchdogClassIds.exemptionAnnotations and for which unexplainedExemptionReason returns a reason.
 * The declaration checker looks at each declaration's annotations, and the type checker looks at
 * the annotations inside each resolved type reference. Both pass every candidate to
 * checkAnnotation, which resolves the annotation's class, asks for the reason and reports
 * EXEMPTION_WITHOUT_EXPLANATION. The two checkers share no state, and the type checker keeps its
 * set of seen annotations only for one call.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.KtFakeSourceElementKind
import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.diagnostics.reportOn
import org.jetbrains.kotlin.fir.analysis.checkers.MppCheckerKind
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.FirDeclarationChecker
import org.jetbrains.kotlin.fir.analysis.checkers.type.FirTypeChecker
import org.jetbrains.kotlin.fir.declarations.FirDeclaration
import org.jetbrains.kotlin.fir.declarations.FirProperty
import org.jetbrains.kotlin.fir.declarations.toAnnotationClassIdSafe
import org.jetbrains.kotlin.fir.declarations.utils.correspondingValueParameterFromPrimaryConstructor
import org.jetbrains.kotlin.fir.expressions.FirAnnotation
import org.jetbrains.kotlin.fir.types.ConeDefinitelyNotNullType
import org.jetbrains.kotlin.fir.types.ConeFlexibleType
import org.jetbrains.kotlin.fir.types.ConeIntersectionType
import org.jetbrains.kotlin.fir.types.ConeKotlinType
import org.jetbrains.kotlin.fir.types.ConeKotlinTypeProjection
import org.jetbrains.kotlin.fir.types.ConeStarProjection
import org.jetbrains.kotlin.fir.types.FirResolvedTypeRef
import org.jetbrains.kotlin.fir.types.customAnnotations

internal object ExemptionExplanationChecker {

  val declarationChecker: FirDeclarationChecker<FirDeclaration> = DeclarationChecker

  private object DeclarationChecker : FirDeclarationChecker<FirDeclaration>(MppCheckerKind.Common) {
    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun check(declaration: FirDeclaration) {
      // A data class's generated members repeat the annotations of its constructor's parameters, and a
      // property declared by a constructor parameter those of the parameter: each is checked where it is written.
      if (declaration.source?.kind is KtFakeSourceElementKind.DataClassGeneratedMembers) return
      // This is null for anything that is not a property and for properties not declared in the
      // primary constructor, so the `== true` test below then lets every annotation through.
      val parameter = (declaration as? FirProperty)?.correspondingValueParameterFromPrimaryConstructor
      declaration.symbol.resolvedAnnotationsWithArguments.forEach { annotation ->
        if (parameter?.resolvedAnnotationsWithArguments?.any { it.sameSourceAs(annotation) } == true) return@forEach
        checkAnnotation(context, reporter, annotation)
      }
    }
  }

  val typeChecker: FirTypeChecker<FirResolvedTypeRef> = TypeChecker

  private object TypeChecker : FirTypeChecker<FirResolvedTypeRef>(MppCheckerKind.Common) {
    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun check(typeRef: FirResolvedTypeRef) {
      // Walks the type and all nested types, checking each distinct annotation once.
      var checkedAnnotations: MutableSet<FirAnnotation>? = null
      // The deque works as a stack, because removeLast takes the type added most recently, so the
      // walk is depth-first. For Map<A, List<B>> the order is Map, List<B>, B, A.
      ArrayDeque<ConeKotlinType>().run {
        add(typeRef.coneType)
        while (isNotEmpty()) {
          val type = removeLast()
          for (annotation in type.customAnnotations) {
            // Annotations of a type alias's expansion are checked where the alias is declared.
            if (!annotation.isWrittenIn(typeRef)) continue
            val checked = checkedAnnotations
            if (checked == null) {
              checkedAnnotations = hashSetOf(annotation)
            } else if (!checked.add(annotation)) {
              continue
            }
            checkAnnotation(context, reporter, annotation)
          }
          when (type) {
            is ConeFlexibleType -> {
              add(type.lowerBound)
              // Only a non-trivial flexible type has its upper bound walked, while the lower bound
              // is always walked.
              if (!type.isTrivial) add(type.upperBound)
            }

            is ConeDefinitelyNotNullType -> add(type.original)

            is ConeIntersectionType -> addAll(type.intersectedTypes)

            else -> for (argument in type.typeArguments) {
              when (argument) {
                is ConeKotlinTypeProjection -> add(argument.type)
                is ConeStarProjection -> Unit
              }
            }
          }
        }
      }
    }
  }

  private fun checkAnnotation(context: CheckerContext, reporter: DiagnosticReporter, annotation: FirAnnotation) {
    // An annotation whose class cannot be resolved is skipped without a report.
    val classId = annotation.toAnnotationClassIdSafe(context.session) ?: return
    if (classId !in WatchdogClassIds.exemptionAnnotations) return
    // A null reason means the exemption counts as explained, so nothing is reported.
    val unexplainedReason = with(context) { annotation.unexplainedExemptionReason() } ?: return
    with(context) {
      // The diagnostic is placed on the annotation's own source and takes the short class name and
      // the reason as its arguments.
      reporter.reportOn(
        annotation.source,
        WatchdogDiagnostics.EXEMPTION_WITHOUT_EXPLANATION,
        classId.shortClassName,
        unexplainedReason,
      )
    }
  }
}
