package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.diagnostics.reportOn
import org.jetbrains.kotlin.fir.analysis.checkers.MppCheckerKind
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.FirDeclarationChecker
import org.jetbrains.kotlin.fir.declarations.FirDeclarationOrigin
import org.jetbrains.kotlin.fir.declarations.FirRegularClass
import org.jetbrains.kotlin.fir.declarations.FirTypeAlias
import org.jetbrains.kotlin.fir.declarations.getSingleMatchedExpectForActualOrNull
import org.jetbrains.kotlin.fir.resolve.fullyExpandedClass
import org.jetbrains.kotlin.fir.symbols.impl.FirRegularClassSymbol
import org.jetbrains.kotlin.name.ClassId

/**
 * Reports [WatchdogDiagnostics.OPEN_API_WITHOUT_SUBCLASS_OPT_IN] on an actual typealias whose
 * fully expanded class is open API without a subclass opt-in.
 *
 * The diagnostic is placed on the `typealias` declaration. Classes of this module (or of a module
 * it depends on) are skipped unless they come from Java, as the class itself carries the
 * diagnostic then.
 */
internal class OpenApiTypeAliasChecker(
    private val severities: WatchdogDiagnosticSeverities,
) : FirDeclarationChecker<FirTypeAlias>(MppCheckerKind.Common), ExemptingChecker {
    override val exemptions: Set<ClassId> = setOf(WatchdogClassIds.intentionallyOpen)

    override val pairSide = PairSide.BOTH

    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun check(
        declaration: FirTypeAlias,
    ) {
        // No configured severity for this diagnostic means it is disabled, so the checker exits
        // before resolving anything.
        val factory = severities[WatchdogDiagnostics.OPEN_API_WITHOUT_SUBCLASS_OPT_IN] ?: return
        // Only actual typealiases are checked; plain aliases fall to other checks.
        if (!declaration.status.isActual || !declaration.isWatchedPublicSourceApi()) return
        val session = context.session
        // Aliases that do not expand to a regular class, such as unresolved ones, are skipped.
        val expansion = declaration.fullyExpandedClass(session) as? FirRegularClass ?: return
        val target = expansion.symbol
        // Own classes carry the diagnostic themselves, unless they come from Java.
        if (target.isFromModuleOf(session) &&
            target.origin !is FirDeclarationOrigin.Java
        ) {
            return
        }
        if (!target.reportsOpenApi(session)) return
        // The alias (or its expect counterpart) opted out via `intentionallyOpen`.
        if (declaration.hasAnnotationOnActualOrExpect(WatchdogClassIds.intentionallyOpen)) return

        // An expect class that is itself open API is reported there instead.
        val expect =
            declaration.symbol.getSingleMatchedExpectForActualOrNull() as? FirRegularClassSymbol
        // Skipping here keeps the same open API from being reported twice, once on the expect
        // class and once on the alias.
        if (expect != null && expect.reportsOpenApi(session)) return

        val name = WatchdogDiagnostics.OPEN_API_WITHOUT_SUBCLASS_OPT_IN.name
        val kind = WatchdogDiagnosticMessages.parameterValueFor(name, "typeAlias")
        // A class from this module that reaches this point is a Java class, so it gets its own fix
        // hint.
        reporter.reportOn(
            declaration.source,
            factory,
            kind,
            declaration.name,
            WatchdogDiagnosticMessages.parameterValueFor(
                name,
                if (target.isFromModuleOf(session)) "typeAliasToJavaFix" else "typeAliasFix",
            ),
        )
    }
}
