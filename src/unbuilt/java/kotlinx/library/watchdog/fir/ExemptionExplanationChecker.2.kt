/*
 * Checks annotations from two places through one routine: the declaration checker passes each
 * resolved annotation of the declaration's symbol, and the type checker walks a resolved type and
 * every type nested in it. checkAnnotation keeps only annotations whose class is in the exemption
 * set. It reports EXEMPTION_WITHOUT_EXPLANATION when unexplainedExemptionReason returns a value,
 * and that value becomes a diagnostic argument next to the annotation's short class name.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.diagnostics.reportOn
import org.jetbrains.kotlin.fir.analysis.checkers.MppCheckerKind
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.FirDeclarationChecker
import org.jetbrains.kotlin.fir.analysis.checkers.type.FirTypeChecker
import org.jetbrains.kotlin.fir.declarations.FirDeclaration
import org.jetbrains.kotlin.fir.declarations.toAnnotationClassIdSafe
import org.jetbrains.kotlin.fir.expressions.FirAnnotation
import org.jetbrains.kotlin.fir.types.ConeCapturedType
import org.jetbrains.kotlin.fir.types.ConeClassLikeType
import org.jetbrains.kotlin.fir.types.ConeDefinitelyNotNullType
import org.jetbrains.kotlin.fir.types.ConeFlexibleType
import org.jetbrains.kotlin.fir.types.ConeIntegerLiteralType
import org.jetbrains.kotlin.fir.types.ConeIntersectionType
import org.jetbrains.kotlin.fir.types.ConeKotlinType
import org.jetbrains.kotlin.fir.types.ConeKotlinTypeProjection
import org.jetbrains.kotlin.fir.types.ConeStubType
import org.jetbrains.kotlin.fir.types.ConeTypeParameterType
import org.jetbrains.kotlin.fir.types.ConeTypeVariableType
import org.jetbrains.kotlin.fir.types.ConeUnionType
import org.jetbrains.kotlin.fir.types.FirResolvedTypeRef
import org.jetbrains.kotlin.fir.types.customAnnotations

/**
 * Reports exemption annotations, on declarations and on types, that carry no explanation
 * for the exemption.
 */
internal object ExemptionExplanationChecker {

    /**
     * Exposed under the base checker types so the implementing objects can stay private.
     */
    val declarationChecker: FirDeclarationChecker<FirDeclaration> = DeclarationChecker
    val typeChecker: FirTypeChecker<FirResolvedTypeRef> = TypeChecker

    private object DeclarationChecker : FirDeclarationChecker<FirDeclaration>(MppCheckerKind.Common) {
        context(context: CheckerContext, reporter: DiagnosticReporter)
        override fun check(declaration: FirDeclaration) {
            for (annotation in declaration.symbol.resolvedAnnotationsWithArguments) {
                checkAnnotation(context, reporter, annotation)
            }
        }
    }

    /**
     * Type-use annotations are not declaration annotations, so the annotations on the checked
     * type and on all types nested in it are checked here, each annotation once.
     */
    private object TypeChecker : FirTypeChecker<FirResolvedTypeRef>(MppCheckerKind.Common) {
        context(context: CheckerContext, reporter: DiagnosticReporter)
        override fun check(typeRef: FirResolvedTypeRef) {
            // Created on the first annotation met, so a type tree without annotations allocates no
            // set.
            var reported: HashSet<FirAnnotation>? = null
            // Worked as a stack instead of by recursion: the type added last is visited next, so
            // nested types are walked depth first.
            val pending = ArrayList<ConeKotlinType>().apply { add(typeRef.coneType) }
            while (pending.isNotEmpty()) {
                val type = pending.removeLast()
                for (annotation in type.customAnnotations) {
                    // The first annotation creates the set holding it and yields true; after that,
                    // add yields false for an annotation already seen, so one reached through two
                    // nested types is checked once.
                    if (reported?.add(annotation) ?: run { reported = hashSetOf(annotation); true }) {
                        checkAnnotation(context, reporter, annotation)
                    }
                }
                // Star projections carry no type and are skipped; the kinds listed last have no
                // nested types to walk.
                when (type) {
                    is ConeClassLikeType -> type.typeArguments.forEach { argument ->
                        if (argument is ConeKotlinTypeProjection) pending.add(argument.type)
                    }

                    is ConeFlexibleType -> {
                        // The lower bound is always walked, the upper only when the flexible type
                        // is not trivial.
                        pending.add(type.lowerBound)
                        if (!type.isTrivial) pending.add(type.upperBound)
                    }

                    is ConeDefinitelyNotNullType -> pending.add(type.original)

                    is ConeIntersectionType -> pending.addAll(type.intersectedTypes)

                    is ConeUnionType -> {
                        // Both the primary type and each rich error type of a union are walked.
                        pending.add(type.primaryType)
                        pending.addAll(type.richErrorTypes)
                    }

                    is ConeCapturedType,
                    is ConeIntegerLiteralType,
                    is ConeTypeParameterType,
                    is ConeStubType,
                    is ConeTypeVariableType,
                    -> Unit
                }
            }
        }
    }

    /**
     * Annotations whose class cannot be resolved in the session are skipped, as are those outside
     * the exemption set.
     */
    private fun checkAnnotation(context: CheckerContext, reporter: DiagnosticReporter, annotation: FirAnnotation) {
        val classId = annotation.toAnnotationClassIdSafe(context.session) ?: return
        if (classId !in WatchdogClassIds.exemptionAnnotations) return
        val literal = unexplainedExemptionReason(context, annotation)
            ?: return // the exemption is explained
        // reportOn needs the checker context in scope, which with(context) provides.
        with(context) {
            reporter.reportOn(
                annotation.source,
                WatchdogDiagnostics.EXEMPTION_WITHOUT_EXPLANATION,
                classId.shortClassName,
                literal,
            )
        }
    }
}
