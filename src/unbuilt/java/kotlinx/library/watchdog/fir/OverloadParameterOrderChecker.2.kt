/*
 * Reports a constructor or plain function whose parameters, shared by name with an overload, sit
 * at different positions there. `check` filters the declaration and collects overload siblings
 * through `forEachOverloadSibling`. `reportDifferentPositions` keeps siblings that share at least
 * two parameter names and builds one table row per parameter whose position differs. It reports a
 * single diagnostic with four strings: the declaration's signature, the labelled sibling
 * signatures, the aligned table and a word for the declaration kind.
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

class OverloadParameterOrderChecker(
    private val severities: WatchdogDiagnosticSeverities,
) : FirDeclarationChecker<FirFunction>(MppCheckerKind.Common), ExemptingChecker {
    override val exemptions: Set<ClassId> = setOf(WatchdogClassIds.intentionallyInconsistentParameterOrder)
    override val pairSide: PairSide = PairSide.BOTH
    override val readsExemptionOnSiblings: Boolean
        get() = true

    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun check(declaration: FirFunction) {
        // If `severities` yields no factory for this diagnostic, the checker does nothing at all.
        val factory = severities.get(WatchdogDiagnostics.INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS) ?: return
        // Only constructors and simple functions are checked; every other kind of `FirFunction`
        // returns here.
        if (declaration !is FirConstructor && declaration !is FirSimpleFunction) return
        if (!isWatchedPublicSourceApi(context, declaration)) return
        if (declaration.status.isOverride || declaration.symbol.isExempt()) return
        // True for an actualized declaration, which changes which siblings the filter below
        // accepts.
        val hostExpect = isActualizedDeclaration(context, declaration)
        val module = declaration.moduleData
        // With fewer than two parameters there is no order to disagree with, so nothing can be
        // reported.
        if (declaration.valueParameters.size < 2) return
        val callableName = reportedName(context, declaration) ?: return

        // A list keeps the order in which siblings are found, and that order fixes the numbered
        // labels in the report. The `!in` check below drops a symbol that is reached more than
        // once.
        val siblings = mutableListOf<FirFunctionSymbol<*>>()
        declaration.forEachOverloadSibling { sibling ->
            // Expect siblings from other modules are skipped; an actual only compares with non-actual siblings of its own module.
            if (
                sibling == declaration.symbol ||
                (sibling.rawStatus.isExpect && sibling.moduleData != module) ||
                (hostExpect && (sibling.rawStatus.isActual || sibling.moduleData != module))
            ) return@forEachOverloadSibling
            // An exempt sibling is skipped, unless it is an override.
            if (sibling.isExempt() && !sibling.resolvedStatus.isOverride) return@forEachOverloadSibling
            // Only siblings that are themselves watched public source API take part in the
            // comparison.
            if (isWatchedPublicSourceApiSibling(context, sibling) && sibling !in siblings) {
                siblings += sibling
            }
        }
        reportDifferentPositions(declaration, factory, callableName, siblings)
    }

    context(context: CheckerContext)
    private inline fun FirFunction.forEachOverloadSibling(crossinline action: (FirFunctionSymbol<*>) -> Unit) {
        // This is null for a top-level declaration. A constructor with no containing class then
        // finds no siblings.
        val containingClass = context.containingClassSymbol
        if (this is FirConstructor) {
            // This also yields the declaration's own constructor symbol, which `check` filters out
            // by identity.
            containingClass?.processAllDeclarations(context.session) { sibling ->
                if (sibling is FirConstructorSymbol) action(sibling)
            }
        } else if (this is FirSimpleFunction) {
            val name = this.name
            if (containingClass != null) {
                containingClass.forEachMemberNamed(name, action)
            } else {
                // Top-level candidates come from the session's symbol provider by package and
                // name. They may come from other modules, which is why `check` compares
                // `moduleData`.
                for (sibling in context.session.symbolProvider
                    .getTopLevelFunctionSymbols(symbol.callableId.packageName, name)) {
                    action(sibling)
                }
            }
            // Members of the extension receiver's class count as overloads too.
            val receiverClass = receiverParameter?.typeRef?.coneType
                ?.let { context.erasedClassSymbol(it) }
            // When the receiver's class is the containing class, its scope is not walked twice.
            if (receiverClass != null && receiverClass != containingClass) {
                receiverClass.forEachMemberNamed(name, action)
            }
        }
    }

    context(context: CheckerContext)
    private inline fun FirClassSymbol<*>.forEachMemberNamed(
        name: Name,
        crossinline action: (FirFunctionSymbol<*>) -> Unit,
    ) {
        // Visits every function of that name in the class's unsubstituted member scope.
        unsubstitutedScope(context).processFunctionsByName(name) { action(it) }
    }

    context(context: CheckerContext, reporter: DiagnosticReporter)
    private fun reportDifferentPositions(
        declaration: FirFunction,
        factory: KtDiagnosticFactory4<String, String, String, String>,
        callableName: Name,
        siblings: List<FirFunctionSymbol<*>>,
    ) {
        val currentParameters = declaration.symbol.valueParameterSymbols
        val comparableSiblings = siblings.mapNotNull { sibling ->
            val parameters = sibling.valueParameterSymbols
            // Maps each sibling parameter name to its zero-based index, so lookups below go by
            // name, not by position.
            val positions = parameters.withIndex().associate { (index, parameter) -> parameter.name to index }
            // A sibling must share at least two names with the current parameters. Current (a, b,
            // c) against sibling (b, x) shares only b, so that sibling is dropped.
            if (currentParameters.count { it.name in positions } < 2) return@mapNotNull null
            parameters to positions
        }
        if (comparableSiblings.isEmpty()) return

        // Each row holds the name, the current position and one cell per sibling, with the absent
        // text where the sibling lacks the name. A parameter gets a row only if some sibling has
        // it at another index.
        val rows = currentParameters.mapIndexedNotNull { index, parameter ->
            val trailing = isTrailingLambda(context, currentParameters, index)
            // Moving as a trailing lambda on both sides does not count. For f(a, block) versus
            // f(a, x, block), block sits at index 1 versus 2, but both are trailing, so it gets no
            // row.
            if (comparableSiblings.none { (parameters, positions) ->
                    val siblingIndex = positions[parameter.name]
                    siblingIndex != null && siblingIndex != index &&
                        (!trailing || !isTrailingLambda(context, parameters, siblingIndex))
                }) return@mapIndexedNotNull null
            listOf(parameter.name.asString(), position(index, trailing, factory)) + comparableSiblings.map { (parameters, positions) ->
                positions[parameter.name]?.let { siblingIndex ->
                    position(siblingIndex, isTrailingLambda(context, parameters, siblingIndex), factory)
                } ?: WatchdogDiagnosticMessages.parameterValueFor(factory.name, "absentParameter")
            }
        }
        if (rows.isEmpty()) return

        // The first two header cells label the name and current-position columns. The third is
        // used only as the label when there is exactly one sibling.
        val headers = WatchdogDiagnosticMessages.parameterValueFor(factory.name, "positionTableHeader").split(" | ")
        val siblingLabels = comparableSiblings.indices.map { index ->
            if (comparableSiblings.size == 1) {
                headers[2]
            } else {
                // With several siblings, labels are numbered from 1 in the order the siblings were
                // collected.
                WatchdogDiagnosticMessages.parameterValueFor(factory.name, "numberedOverload", (index + 1).toString())
            }
        }
        // The header row has two cells plus one per sibling, matching every data row, which
        // `alignedTable` relies on.
        reporter.reportOn(
            nameSource(context, declaration),
            factory,
            signature(currentParameters, callableName),
            comparableSiblings.zip(siblingLabels).joinToString("\n") { (sibling, label) ->
                WatchdogDiagnosticMessages.parameterValueFor(
                    factory.name,
                    "overloadSignature",
                    (label + ": ").padEnd(16),
                    signature(sibling.first, callableName),
                )
            },
            alignedTable(listOf(headers.take(2) + siblingLabels) + rows),
            WatchdogDiagnosticMessages.parameterValueFor(
                factory.name,
                if (declaration is FirConstructor) "constructor" else "function",
            ),
        )
    }

    private fun nameSource(context: CheckerContext, declaration: FirFunction): KtSourceElement? {
        val declarationSource = declaration.source ?: return null
        if (declaration !is FirConstructor) {
            // Points at the declaration's identifier token, or at the whole declaration when no
            // identifier is found.
            return context.childToken(declarationSource, SourceToken.IDENTIFIER) ?: declarationSource
        }
        // Primary constructors without the keyword point at the class name.
        return context.childToken(declarationSource, SourceToken.CONSTRUCTOR_KEYWORD)
            ?: context.containingClassSymbol
                ?.source
                ?.let { context.childToken(it, SourceToken.IDENTIFIER) }
            ?: declarationSource
    }

    /**
     * Only the last parameter can be a trailing lambda, and only if `acceptsTrailingLambda`
     * accepts it.
     */
    private fun isTrailingLambda(context: CheckerContext, parameters: List<FirValueParameterSymbol>, index: Int): Boolean =
        index == parameters.lastIndex && acceptsTrailingLambda(context, parameters[index])

    private fun position(
        index: Int,
        trailingLambda: Boolean,
        factory: KtDiagnosticFactory4<String, String, String, String>,
    ): String =
        if (trailingLambda) {
            WatchdogDiagnosticMessages.parameterValueFor(factory.name, "trailingLambdaPosition")
        } else {
            // Positions are shown one-based, so index 0 renders as "1st".
            ordinalPosition(index + 1)
        }

    /**
     * The teens are checked first: 11 gives "11th", 21 gives "21st", 112 gives "112th" and 23
     * gives "23rd".
     */
    private fun ordinalPosition(number: Int): String = number.toString() + when {
        number % 100 in 11..13 -> "th"
        number % 10 == 1 -> "st"
        number % 10 == 2 -> "nd"
        number % 10 == 3 -> "rd"
        else -> "th"
    }

    private fun alignedTable(table: List<List<String>>): String {
        // Column widths are the longest cell in each column. The column count comes from the first
        // row, so every row needs at least that many cells.
        val widths = table.first().indices.map { column -> table.maxOf { row -> row[column].length } }
        // Each line is indented four spaces and its cells are padded and joined with " | ".
        // `trimEnd` removes the padding left after the last cell.
        return table.joinToString("\n") { row ->
            "    " + row.mapIndexed { column, value -> value.padEnd(widths[column]) }
                .joinToString(" | ").trimEnd()
        }
    }

    private fun signature(parameters: List<FirValueParameterSymbol>, callableName: Name): String =
        parameters.joinToString(prefix = "$callableName(", postfix = ")") { "${it.name}: ${it.resolvedReturnType.renderReadableCompat()}" }

    context(context: CheckerContext)
    /**
     * True when the symbol carries the intentional-inconsistency annotation, as found by
     * `hasAnnotationOnActualOrExpect`.
     */
    internal fun FirBasedSymbol<*>.isExempt(): Boolean =
        hasAnnotationOnActualOrExpect(context, this, WatchdogClassIds.intentionallyInconsistentParameterOrder)
}
