/*
 * Reports a constructor or named function whose shared-name parameters sit at other indices in a
 * same-named sibling. check runs its gates in order: severity, kind, watched API, override and
 * exemption, then parameter count. forEachOverloadSibling then streams candidate symbols, and a
 * single filter in check keeps the comparable ones. reportDifferentPositions keeps siblings
 * sharing two or more names, builds a row for each displaced parameter and reports once on the
 * declaration's name token. The remaining helpers format ordinals, signatures and the aligned
 * table.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.KtSourceElement
import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.diagnostics.KtDiagnosticFactory4
import org.jetbrains.kotlin.diagnostics.reportOn
import org.jetbrains.kotlin.fir.analysis.checkers.MppCheckerKind
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.FirDeclarationChecker
import org.jetbrains.kotlin.fir.analysis.checkers.unsubstitutedScope
import org.jetbrains.kotlin.fir.declarations.FirConstructor
import org.jetbrains.kotlin.fir.declarations.FirFunction
import org.jetbrains.kotlin.fir.declarations.FirSimpleFunction
import org.jetbrains.kotlin.fir.declarations.processAllDeclarations
import org.jetbrains.kotlin.fir.resolve.providers.symbolProvider
import org.jetbrains.kotlin.fir.symbols.FirBasedSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirClassSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirConstructorSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirFunctionSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirValueParameterSymbol
import org.jetbrains.kotlin.fir.types.coneType
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.Name

/**
 * Reports a function or constructor whose parameters sit at different positions
 * than the same-named parameters of its overloads. Overrides are skipped, and
 * overloads can be exempted with `@IntentionallyInconsistentParameterOrder`.
 *
 * The severity comes from the severity registry; without one the check is off.
 */
class OverloadParameterOrderChecker(
    private val severities: WatchdogDiagnosticSeverities,
) : FirDeclarationChecker<FirFunction>(MppCheckerKind.Common), ExemptingChecker {

    /**
     * isExempt checks this same class id on the declaration and on every candidate sibling.
     */
    override val exemptions: Set<ClassId> = setOf(WatchdogClassIds.IntentionallyInconsistentParameterOrder)

    override val pairSide: PairSide = PairSide.BOTH

    /**
     * True because the sibling filter in check also calls isExempt on each candidate.
     */
    override val readsExemptionOnSiblings: Boolean
        get() = true

    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun check(declaration: FirFunction) {
        // A missing severity entry switches the check off before any lookup is done.
        val factory = severities[WatchdogDiagnostics.INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS] ?: return
        // Any other FirFunction kind returns here.
        if (declaration !is FirConstructor && declaration !is FirSimpleFunction) return
        if (!isWatchedPublicSourceApi(context, declaration)) return
        // Overrides are never reported, and neither is a declaration carrying the exemption
        // annotation.
        if (declaration.status.isOverride || isExempt(context, declaration.symbol)) return
        val isActualized = isActualizedDeclaration(context, declaration)
        val ownModule = declaration.moduleData
        val ownParameters = declaration.valueParameters
        // Fewer than two parameters can never share the two names that reportDifferentPositions
        // needs.
        if (ownParameters.size < 2) return
        val name = reportedName(context, declaration) ?: return

        // Same-named overloads of this module that are neither exempt nor already collected.
        val siblings = mutableListOf<FirFunctionSymbol<*>>()
        // The filter drops the declaration itself and any expect sibling of another module. For an
        // actualized declaration it also drops actual siblings and siblings from other modules. It
        // drops exempt siblings that are not overrides, and siblings failing
        // isWatchedPublicSourceApiSibling, then keeps each remaining symbol once.
        forEachOverloadSibling(context, declaration) { sibling ->
            if (sibling != declaration.symbol
                && !(sibling.rawStatus.isExpect && sibling.moduleData != ownModule)
                && !(isActualized && (sibling.rawStatus.isActual || sibling.moduleData != ownModule))
                && !(isExempt(context, sibling) && !sibling.rawStatus.isOverride)
                && isWatchedPublicSourceApiSibling(context, sibling)
                && sibling !in siblings
            ) siblings.add(sibling)
        }
        // An empty list still reaches reportDifferentPositions, which then returns without
        // reporting.
        reportDifferentPositions(declaration, factory, name, siblings)
    }

    /**
     * Runs [action] for every same-named declaration next to [function]: the
     * constructors of the containing class, or the functions of the containing
     * class or package plus those of an extension receiver's class. The caller
     * filters the results.
     */
    private inline fun forEachOverloadSibling(
        context: CheckerContext,
        function: FirFunction,
        crossinline action: (FirFunctionSymbol<*>) -> Unit,
    ) {
        val containingClassSymbol = getContainingClassSymbol(context)
        // A constructor with no containing class symbol gets no siblings at all.
        if (function is FirConstructor) {
            if (containingClassSymbol != null) {
                // Constructors are not returned by member-scope lookup by name.
                containingClassSymbol.processAllDeclarations(context.session) { declared ->
                    if (declared is FirConstructorSymbol) action(declared)
                }
            }
        } else if (function is FirSimpleFunction) {
            val functionName = function.name
            if (containingClassSymbol != null) {
                // The unsubstituted class scope is used, so inherited same-named members are
                // visited too.
                forEachMemberNamed(context, containingClassSymbol, functionName, action)
            } else {
                // The provider lookup may return the declaration itself; the filter in check drops
                // it.
                for (sibling in context.session.symbolProvider.getTopLevelFunctionSymbols(
                    function.symbol.callableId.packageName, functionName,
                )) {
                    action(sibling)
                }
            }
            // The class of an extension's receiver may declare same-named functions too.
            val receiverClassSymbol = function.receiverParameter?.typeRef?.coneType?.let { erasedClassSymbol(context, it) }
            // Skipping a receiver class that is the containing class avoids visiting its members
            // twice.
            if (receiverClassSymbol != null && receiverClassSymbol != containingClassSymbol) {
                forEachMemberNamed(context, receiverClassSymbol, functionName, action)
            }
        }
    }

    /** Runs [action] for every function named [name] in [classSymbol]'s unsubstituted scope. */
    private inline fun forEachMemberNamed(
        context: CheckerContext,
        classSymbol: FirClassSymbol<*>,
        name: Name,
        crossinline action: (FirFunctionSymbol<*>) -> Unit,
    ) {
        classSymbol.unsubstitutedScope(context).processFunctionsByName(name) { sibling -> action(sibling) }
    }

    context(context: CheckerContext, reporter: DiagnosticReporter)
    /**
     * Worked example: own parameters f(a, b, c) and sibling f(b, a, c) give positions {b=0, a=1,
     * c=2}. Three names are shared, so the sibling is kept. Parameters a and b get rows (1st
     * versus 2nd, and 2nd versus 1st), while c keeps index 2 and gets no row.
     */
    private fun reportDifferentPositions(
        declaration: FirFunction,
        factory: KtDiagnosticFactory4<String, String, String, String>,
        name: Name,
        siblings: List<FirFunctionSymbol<*>>,
    ) {
        val own = declaration.symbol.valueParameterSymbols
        // Siblings sharing at least two parameters with this declaration, with the index of each of their parameters.
        val others = siblings.mapNotNull { sibling ->
            val parameters = sibling.valueParameterSymbols
            // Zero-based index per name; a repeated name keeps its last index.
            val positions = parameters.withIndex().associate { it.value.name to it.index }
            if (own.count { it.name in positions } < 2) null else parameters to positions
        }
        if (others.isEmpty()) return
        // One table row per parameter that sits elsewhere in some sibling; a
        // trailing lambda in both signatures counts as the same position.
        val changes = own.mapIndexedNotNull { index, parameter ->
            val trailingLambda = isTrailingLambda(context, own, index)
            // For example, compare own f(x, block) with sibling f(y, x, block), where block is
            // last in both and accepts a trailing lambda. Then block matches, and x differs (1st
            // versus 2nd). Each row has one cell per kept sibling, using absentParameter where the
            // name is missing.
            if (others.none { (parameters, positions) ->
                    val otherIndex = positions[parameter.name]
                    otherIndex != null && otherIndex != index
                        && (!trailingLambda || !isTrailingLambda(context, parameters, otherIndex))
                }
            ) null
            else listOf(parameter.name.asString(), position(index, trailingLambda, factory)) + others.map { (parameters, positions) ->
                positions[parameter.name]?.let { position(it, isTrailingLambda(context, parameters, it), factory) }
                    ?: WatchdogDiagnosticMessages.parameterValueFor(factory.name, "absentParameter")
            }
        }
        // When no parameter is displaced, no report is made.
        if (changes.isEmpty()) return
        // Parts 0 and 1 head the name and own-position columns; part 2 must exist to label a
        // single sibling.
        val header = WatchdogDiagnosticMessages.parameterValueFor(factory.name, "positionTableHeader").split(" | ")
        // Numbered labels are 1-based.
        val labels = others.indices.map { index ->
            if (others.size == 1) header[2]
            else WatchdogDiagnosticMessages.parameterValueFor(factory.name, "numberedOverload", (index + 1).toString())
        }
        // Reports once on the name token with four arguments: the own signature, the sibling
        // signature lines with labels padded to 16 characters, the table, and the word constructor
        // or function.
        nameSource(context, declaration).reportOn(
            factory,
            signature(own, name),
            others.zip(labels).joinToString("\n") { (other, label) ->
                WatchdogDiagnosticMessages.parameterValueFor(
                    factory.name, "overloadSignature", "$label: ".padEnd(16), signature(other.first, name),
                )
            },
            alignTable(listOf(header.take(2) + labels) + changes),
            WatchdogDiagnosticMessages.parameterValueFor(factory.name, if (declaration is FirConstructor) "constructor" else "function"),
        )
    }

    /**
     * Returns null only when the declaration has no source; otherwise it falls back to the whole
     * source.
     */
    private fun nameSource(context: CheckerContext, declaration: FirFunction): KtSourceElement? {
        val source = declaration.source ?: return null
        return when (declaration) {
            is FirConstructor ->
                // Primary constructor without explicit keyword: `class X(...)`
                // has no CONSTRUCTOR_KEYWORD token, so point at the class name.
                childToken(context, source, SourceToken.CONSTRUCTOR_KEYWORD)
                    ?: getContainingClassSymbol(context)?.source?.let { childToken(context, it, SourceToken.IDENTIFIER) }
                    ?: source
            else -> childToken(context, source, SourceToken.IDENTIFIER) ?: source
        }
    }

    /**
     * Only the last parameter can hold a trailing-lambda position.
     */
    private fun isTrailingLambda(context: CheckerContext, parameters: List<FirValueParameterSymbol>, index: Int): Boolean =
        index == parameters.lastIndex && acceptsTrailingLambda(context, parameters[index])

    /**
     * own is zero-based and the printed ordinal is one-based, so index 0 shows as 1st.
     */
    private fun position(own: Int, lambdaLike: Boolean, factory: KtDiagnosticFactory4<String, String, String, String>) =
        if (lambdaLike) WatchdogDiagnosticMessages.parameterValueFor(factory.name, "trailingLambdaPosition") else ordinalPosition(own + 1)

    /**
     * Teens are checked first, giving 11th, 12th, 13th and 111th. Otherwise the last digit
     * decides, as in 22nd or 103rd.
     */
    private fun ordinalPosition(number: Int) = "$number" + when {
        number % 100 in 11..13 -> "th"
        number % 10 == 1 -> "st"
        number % 10 == 2 -> "nd"
        number % 10 == 3 -> "rd"
        else -> "th"
    }

    /**
     * A column's width is its longest cell, header included. Rows are indented four spaces and
     * trailing padding is trimmed. Rows must be at least as wide as the header row.
     */
    private fun alignTable(table: List<List<String>>): String {
        val widths = table.first().indices.map { column -> table.maxOf { row -> row[column].length } }
        return table.joinToString("\n") { row -> "    " + row.mapIndexed { index, cell -> cell.padEnd(widths[index]) }.joinToString(" | ").trimEnd() }
    }

    /**
     * Renders, for example, f(a: Int, b: String).
     */
    private fun signature(parameters: List<FirValueParameterSymbol>, name: Name): String =
        parameters.joinToString(prefix = "$name(", postfix = ")") { "${it.name}: ${it.resolvedReturnType.renderReadableCompat()}" }

    /**
     * Used on the declaration and on every candidate sibling.
     */
    private fun isExempt(context: CheckerContext, symbol: FirBasedSymbol<*>): Boolean =
        hasAnnotationOnActualOrExpect(context, symbol, WatchdogClassIds.IntentionallyInconsistentParameterOrder)

}
