package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.diagnostics.KtDiagnosticFactory2
import org.jetbrains.kotlin.diagnostics.reportOn
import org.jetbrains.kotlin.fir.analysis.checkers.MppCheckerKind
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.FirDeclarationChecker
import org.jetbrains.kotlin.fir.declarations.FirDeclaration
import org.jetbrains.kotlin.fir.declarations.FirFunction
import org.jetbrains.kotlin.fir.declarations.FirNamedFunction
import org.jetbrains.kotlin.fir.declarations.FirValueParameter
import org.jetbrains.kotlin.fir.declarations.isLegacyContextReceiver
import org.jetbrains.kotlin.fir.resolve.fullyExpandedType
import org.jetbrains.kotlin.fir.types.abbreviatedTypeOrSelf
import org.jetbrains.kotlin.fir.types.varargElementType
import org.jetbrains.kotlin.fir.types.ConeKotlinType
import org.jetbrains.kotlin.fir.types.classId
import org.jetbrains.kotlin.fir.types.coneType
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.name.StandardClassIds

/**
 * Reports context and value parameters whose declared type is `kotlin.Boolean` on non-override functions of the
 * watched public API. Actualized declarations and functions named like their return type's class are skipped.
 *
 * The report may be suppressed with the intentionally-boolean-parameter annotation, either on the function or on
 * the specific parameter.
 */
internal class BooleanParameterChecker(
    private val severities: WatchdogDiagnosticSeverities
) : FirDeclarationChecker<FirFunction>(MppCheckerKind.Common), ExemptingChecker {

    override val exemptions: Set<ClassId> = setOf(WatchdogClassIds.intentionallyBooleanParameter)

    override val pairSide: PairSide = PairSide.EXPECT

    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun check(declaration: FirFunction) {
        // Actualized declarations are skipped, so an expect/actual pair is checked only through
        // its expect side.
        if (declaration is FirNamedFunction && !declaration.isActualizedDeclaration()) {
            if (!declaration.status.isOverride && !declaration.isConstructorFunction()) {
                if (!declaration.isWatchedPublicSourceApi()) {
                    return
                }

                // A function-level exemption suppresses every parameter at once. Per-parameter
                // exemptions are checked later, in checkParameter.
                if (isExempt(context, declaration)) {
                    return
                }

                // When no factory is configured for this diagnostic, nothing is reported.
                val factory = severities[WatchdogDiagnostics.BOOLEAN_PARAMETER_PUBLIC_API] ?: return

                // Context parameters are checked before value parameters, matching their order in
                // the signature.
                for (contextParameter in declaration.contextParameters) {
                    checkParameter(contextParameter, declaration, factory)
                }

                for (valueParameter in declaration.valueParameters) {
                    checkParameter(valueParameter, declaration, factory)
                }
            }
        }
    }

    context(context: CheckerContext, reporter: DiagnosticReporter)
    private fun checkParameter(
        valueParameter: FirValueParameter,
        declaration: FirNamedFunction,
        factory: KtDiagnosticFactory2<Name, Name>
    ) {
        // Legacy context receivers are skipped. A parameter's own exemption suppresses only that
        // parameter.
        if (!valueParameter.isLegacyContextReceiver() && !isExempt(context, valueParameter)) {
            val name = declaration.name

            val type = declaredType(context, valueParameter)
            if (type.classId == StandardClassIds.Boolean) {
                // Falls back to the function's source, so the report still has a position when the
                // parameter has none.
                reporter.reportOn(
                    valueParameter.source ?: declaration.source,
                    factory,
                    name,
                    valueParameter.sourceName
                )
            }
        }
    }

    // A function named after the (possibly aliased) class it returns acts as a constructor.
    private fun FirNamedFunction.isConstructorFunction(): Boolean =
        (returnTypeRef.coneType.abbreviatedTypeOrSelf.classId?.shortClassName == name)

    /**
     * Returns the parameter's declared type with typealiases fully expanded; for a vararg parameter, the element type
     * of the expanded type.
     */
    private fun declaredType(context: CheckerContext, valueParameter: FirValueParameter): ConeKotlinType {
        // Expanding typealiases means a parameter typed as an alias of Boolean is still reported.
        val type = with(context) { valueParameter.returnTypeRef.coneType.fullyExpandedType() }

        // A vararg parameter's type is its array type (BooleanArray for `vararg flags: Boolean`),
        // so the element type is compared instead.
        return if (valueParameter.isVararg) type.varargElementType() else type
    }

    private fun isExempt(
        context: CheckerContext,
        declaration: FirDeclaration
    ): Boolean = with(context) { declaration.hasExemption(WatchdogClassIds.intentionallyBooleanParameter) }
}
