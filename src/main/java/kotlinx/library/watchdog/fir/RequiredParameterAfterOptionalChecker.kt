/*
 * Reports each required parameter that follows an optional one (a default value or vararg) in a
 * constructor or named function. check first returns early when the diagnostic has no factory, or
 * the declaration is actualized, not watched public source API, an override or exempted. It then
 * walks the parameters in order, raising a flag at the first optional one.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.diagnostics.reportOn
import org.jetbrains.kotlin.fir.analysis.checkers.MppCheckerKind
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.FirDeclarationChecker
import org.jetbrains.kotlin.fir.declarations.FirConstructor
import org.jetbrains.kotlin.fir.declarations.FirFunction
import org.jetbrains.kotlin.fir.declarations.FirNamedFunction
import org.jetbrains.kotlin.name.ClassId

internal class RequiredParameterAfterOptionalChecker(
    private val severities: WatchdogDiagnosticSeverities,
) : FirDeclarationChecker<FirFunction>(MppCheckerKind.Common), ExemptingChecker {
    override val pairSide: PairSide get() = PairSide.EXPECT
    override val exemptions: Set<ClassId> = setOf(WatchdogClassIds.intentionallyRequiredParameterAfterOptional)

    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun check(declaration: FirFunction) {
        // A missing factory turns the whole check off, so nothing is reported.
        val factory = severities[WatchdogDiagnostics.REQUIRED_PARAMETER_AFTER_OPTIONAL] ?: return
        if (declaration !is FirConstructor && declaration !is FirNamedFunction) return
        if (declaration.isActualizedDeclaration() || !declaration.isWatchedPublicSourceApi()) return
        if (declaration.status.isOverride) return
        if (declaration.hasExemption(WatchdogClassIds.intentionallyRequiredParameterAfterOptional)) return
        val name = declaration.reportedName() ?: return
        // The flag is never reset, so (a: Int = 0, b: Int, c: () -> Unit) reports b but not c,
        // which is the last parameter and can take a trailing lambda.
        var sawOptional = false
        declaration.valueParameters.forEachIndexed { index, parameter ->
            if (parameter.defaultValue != null || parameter.isVararg) {
                sawOptional = true
                // This acts as continue, so optional parameters themselves are never reported.
                return@forEachIndexed
            }
            // A required last parameter that can take a trailing lambda is not reported.
            val trailingLambdaExempt = index == declaration.valueParameters.lastIndex
                    && parameter.symbol.acceptsTrailingLambda()
            if (sawOptional && !trailingLambdaExempt) {
                // The report falls back to the declaration's source when the parameter has none.
                reporter.reportOn(
                    parameter.source ?: declaration.source,
                    factory,
                    parameter.name,
                    name,
                    WatchdogDiagnosticMessages.parameterValueFor(
                        factory.name,
                        if (declaration is FirConstructor) "constructor" else "function",
                    ),
                )
            }
        }
    }
}
