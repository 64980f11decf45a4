/*
 * Reports a constructor or named function when a parameter it shares by name with a same-named
 * sibling sits at a different index there. check first gates on the severity registry, the
 * declaration kind, isWatchedPublicSourceApi, override status and the exemption annotation. It
 * then gathers siblings from three places: the constructors of the containing class, the
 * same-named members of that class or the top-level functions of the package, and the members of
 * an extension receiver's class. reportDifferentPositions keeps the siblings that share at least
 * two parameter names and builds one row per displaced parameter. It then reports a single
 * diagnostic on the declaration's name with both signatures and an aligned position table.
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
import org.jetbrains.kotlin.fir.declarations.FirNamedFunction
import org.jetbrains.kotlin.fir.declarations.processAllDeclarations
import org.jetbrains.kotlin.fir.resolve.providers.symbolProvider
import org.jetbrains.kotlin.fir.symbols.FirBasedSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirClassSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirFunctionSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirValueParameterSymbol
import org.jetbrains.kotlin.fir.types.coneType
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.Name

/**
 * Its only state is the severity registry, and each check call builds its sibling list afresh, so
 * one instance serves every function it is given.
 */
internal class OverloadParameterOrderChecker(
    private val severities: WatchdogDiagnosticSeverities,
) : FirDeclarationChecker<FirFunction>(MppCheckerKind.Common), ExemptingChecker {
    /**
     * isExempt looks for this same class id on the declaration and on its siblings.
     */
    override val exemptions: Set<ClassId> = setOf(WatchdogClassIds.intentionallyInconsistentParameterOrder)
    override val pairSide: PairSide = PairSide.BOTH
    /**
     * True because check also calls isExempt on each top-level sibling, not only on the
     * declaration being checked.
     */
    override val readsExemptionOnSiblings: Boolean get() = true

    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun check(declaration: FirFunction) {
        // A null factory means the registry has no severity for this diagnostic, which turns the
        // check off before any lookup is done.
        val factory = severities.get(WatchdogDiagnostics.INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS) ?: return
        // Any other FirFunction kind returns here.
        if (declaration !is FirConstructor && declaration !is FirNamedFunction) return
        if (!declaration.isWatchedPublicSourceApi()) return
        // Overrides are never reported, and neither is a declaration that carries the exemption
        // annotation.
        if (declaration.status.isOverride || isExempt(context, declaration.symbol)) return

        // The actualized flag and the module are computed once and handed to every collector, so
        // each sibling is judged against the same values.
        val declarationIsActual = declaration.isActualizedDeclaration()
        val declarationModule = declaration.moduleData
        val parameters = declaration.valueParameters
        // With fewer than two parameters, no sibling can share the two names that
        // reportDifferentPositions requires, so nothing could ever be reported.
        if (parameters.size < 2) return
        // A null reported name ends the check without a report.
        val name = declaration.reportedName() ?: return
        val siblings = mutableListOf<FirFunctionSymbol<*>>()
        val container = context.containingClassSymbol
        // Constructors are gathered from all declarations of the containing class. A constructor
        // with no containing class symbol gets no siblings, so the later report step returns
        // silently.
        if (declaration is FirConstructor) {
            if (container != null) {
                container.processAllDeclarations(
                    context.session,
                    processor = ConstructorSiblingCollector(
                        declaration,
                        declarationModule,
                        declarationIsActual,
                        this,
                        context,
                        siblings,
                    ),
                )
            }
        } else if (declaration is FirNamedFunction) {
            val functionName = declaration.name
            if (container != null) {
                // The lookup by name runs in the class's unsubstituted scope, so inherited members
                // of the same name are visited as well.
                container.unsubstitutedScope(context).processFunctionsByName(
                    functionName,
                    MemberFunctionSiblingCollector(
                        declaration,
                        declarationModule,
                        declarationIsActual,
                        this,
                        context,
                        siblings,
                    ),
                )
            } else {
                // Top-level overloads: skip the declaration itself, foreign expects, non-matching actuals and exempt ones.
                context.session.symbolProvider
                    .getTopLevelFunctionSymbols(declaration.symbol.callableId.packageName, functionName)
                    .forEach { sibling ->
                        if (sibling == declaration.symbol) return@forEach
                        // Drops an expect sibling from another module. For example, a
                        // common-module expect overload seen while checking a platform module is
                        // dropped, while an expect declared in this same module stays.
                        if (sibling.rawStatus.isExpect && sibling.moduleData != declarationModule) return@forEach
                        // For an actualized declaration, any actual sibling and any sibling from
                        // another module is dropped.
                        if (declarationIsActual && (sibling.rawStatus.isActual || sibling.moduleData != declarationModule)) {
                            return@forEach
                        }
                        // Exempt siblings are dropped unless they are overrides, so an exempt
                        // override still takes part in the comparison.
                        if (isExempt(context, sibling) && !sibling.resolvedStatus.isOverride) return@forEach
                        if (!sibling.isWatchedPublicSourceApiSibling()) return@forEach
                        // The contains test keeps each symbol in the list only once.
                        if (!siblings.contains(sibling)) siblings += sibling
                    }
            }
            // Extension functions also compete with members of their receiver class.
            val receiverClass = declaration.receiverParameter?.typeRef?.coneType?.erasedClassSymbol()
            // Skipping a receiver class that is the containing class avoids visiting the same
            // members a second time.
            if (receiverClass != null && receiverClass != container) {
                receiverClass.unsubstitutedScope(context).processFunctionsByName(
                    functionName,
                    ReceiverMemberSiblingCollector(
                        declaration,
                        declarationModule,
                        declarationIsActual,
                        this,
                        context,
                        siblings,
                    ),
                )
            }
        }

        // Runs even when siblings is empty; reportDifferentPositions then returns without
        // reporting anything.
        reportDifferentPositions(context, reporter, declaration, factory, name, siblings)
    }

    private fun forEachOverloadSibling(
        context: CheckerContext,
        function: FirFunction,
        action: (FirFunctionSymbol<*>) -> Unit,
    ) {
        val container = context.containingClassSymbol
        if (function is FirConstructor) {
            if (container != null) {
                container.processAllDeclarations(
                    context.session,
                    processor = ConstructorsOnlyProcessor(action),
                )
            }
        } else if (function is FirNamedFunction) {
            val name = function.name
            if (container != null) {
                container.unsubstitutedScope(context).processFunctionsByName(
                    name,
                    FakeOverrideUnwrappingProcessor(action),
                )
            } else {
                context.session.symbolProvider
                    .getTopLevelFunctionSymbols(function.symbol.callableId.packageName, name)
                    .forEach(action)
            }
            val receiverClass = function.receiverParameter?.typeRef?.coneType?.let {
                with(context) { it.erasedClassSymbol() }
            }
            if (receiverClass != null && receiverClass != container) {
                receiverClass.unsubstitutedScope(context)
                    .processFunctionsByName(name, FakeOverrideUnwrappingProcessor(action))
            }
        }
    }

    private fun forEachMemberNamed(
        context: CheckerContext,
        classSymbol: FirClassSymbol<*>,
        name: Name,
        action: (FirFunctionSymbol<*>) -> Unit,
    ) {
        classSymbol.unsubstitutedScope(context)
            .processFunctionsByName(name, FakeOverrideUnwrappingProcessor(action))
    }

    /**
     * Compares the declaration with its siblings and emits at most one diagnostic. For example,
     * take declaration f(a, b, c) and sibling f(b, a, c), which share three names. Parameter a
     * moves from 1st to 2nd and b from 2nd to 1st, while c stays 3rd, so the table gets rows for a
     * and b only.
     */
    private fun reportDifferentPositions(
        context: CheckerContext,
        reporter: DiagnosticReporter,
        declaration: FirFunction,
        factory: KtDiagnosticFactory4<String, String, String, String>,
        name: Name,
        siblings: List<FirFunctionSymbol<*>>,
    ) {
        val declarationParameters = declaration.symbol.valueParameterSymbols
        // Only overloads sharing at least two parameter names with the declaration are compared.
        val overloads = siblings
            .map { sibling ->
                val parameters = sibling.valueParameterSymbols
                // Maps each sibling parameter name to its zero-based index; if a name repeats, the
                // last index wins.
                val positions = parameters.withIndex().associate { it.value.name to it.index }
                val shared = declarationParameters.count { it.name in positions }
                // Siblings sharing fewer than two names become null. If none remain, ifEmpty
                // returns from the whole method.
                if (shared < 2) return@map null
                parameters to positions
            }
            .filterNotNull()
            .ifEmpty { return }
        val rows = declarationParameters.mapIndexedNotNull { index, parameter ->
            val isTrailingLambda = isTrailingLambda(context, declarationParameters, index)
            // A parameter differs if some overload holds its name at another index, unless both
            // places are trailing-lambda positions. For example, compare f(x, block) with f(y, x,
            // block), where block is last in both and accepts a trailing lambda. Then block gives
            // no row, but x does (1st versus 2nd).
            val differs = overloads.any { (parameters, positions) ->
                val other = positions[parameter.name] ?: return@any false
                other != index &&
                    (!isTrailingLambda || !isTrailingLambda(context, parameters, other))
            }
            if (!differs) return@mapIndexedNotNull null
            // A row holds the name, its own position, then one cell per kept overload in order.
            // The absentParameter message fills the cell where an overload lacks the name, so
            // every row matches the header's width.
            listOf(parameter.name.asString(), position(index, isTrailingLambda, factory)) +
                overloads.map { (parameters, positions) ->
                    positions[parameter.name]?.let { otherIndex ->
                        position(otherIndex, isTrailingLambda(context, parameters, otherIndex), factory)
                    } ?: WatchdogDiagnosticMessages.parameterValueFor(factory.name, "absentParameter")
                }
        }
        // No parameter moved, for example when only a trailing lambda shifted index, so nothing is
        // reported.
        if (rows.isEmpty()) return

        // The header message is split on " | ". Its first two parts head the name and own-position
        // columns, and a third part must exist for the single-overload label.
        val tableHeader = WatchdogDiagnosticMessages
            .parameterValueFor(factory.name, "positionTableHeader")
            .split(" | ")
        // A single overload is labelled with the third header part. With more than one, each gets
        // the numberedOverload message with a 1-based number, such as 1 and 2.
        val labels = overloads.indices.map { index ->
            if (overloads.size == 1) {
                tableHeader[2]
            } else {
                WatchdogDiagnosticMessages.parameterValueFor(factory.name, "numberedOverload", (index + 1).toString())
            }
        }
        with(context) {
            // The report arguments are, in order: the declaration's signature, one line per
            // overload signature with its label padded to 16 characters, the aligned table, and
            // the word constructor or function.
            reporter.reportOn(
                nameSource(context, declaration),
                factory,
                signature(declarationParameters, name),
                overloads.zip(labels).joinToString("\n") { (overload, label) ->
                    WatchdogDiagnosticMessages.parameterValueFor(
                        factory.name,
                        "overloadSignature",
                        (label + ": ").padEnd(16),
                        signature(overload.first, name),
                    )
                },
                alignedTable(listOf(tableHeader.take(2) + labels) + rows),
                WatchdogDiagnosticMessages.parameterValueFor(
                    factory.name,
                    if (declaration is FirConstructor) "constructor" else "function",
                ),
            )
        }
    }

    /**
     * Aims the report at a name token. For functions this is the identifier; for constructors it
     * is the constructor keyword, else the class name. Each step falls back to the whole source,
     * and the result is null only when the function has no source.
     */
    private fun nameSource(context: CheckerContext, function: FirFunction): KtSourceElement? {
        val source = function.source ?: return null
        if (function !is FirConstructor) return source.childToken(context, SourceToken.IDENTIFIER) ?: source
        return source.childToken(context, SourceToken.CONSTRUCTOR_KEYWORD)
            ?: context.containingClassSymbol?.source?.childToken(context, SourceToken.IDENTIFIER)
            ?: source
    }

    /**
     * Only the last parameter can count, and only when acceptsTrailingLambda holds for it.
     */
    private fun isTrailingLambda(
        context: CheckerContext,
        parameters: List<FirValueParameterSymbol>,
        index: Int,
    ): Boolean = index == parameters.lastIndex && with(context) { parameters[index].acceptsTrailingLambda() }

    /**
     * A trailing lambda is shown with a fixed message instead of a number, so its cell reads the
     * same whatever the parameter count.
     */
    private fun position(
        index: Int,
        isTrailingLambda: Boolean,
        factory: KtDiagnosticFactory4<String, String, String, String>,
    ): String = if (isTrailingLambda) {
        WatchdogDiagnosticMessages.parameterValueFor(factory.name, "trailingLambdaPosition")
    } else {
        ordinalPosition(index + 1)
    }

    /**
     * For example, 1 becomes 1st, 2nd follows from 2, 13 gives 13th, 21 gives 21st, and 112 gives
     * 112th. The 11..13 test runs first so that teens take th.
     */
    private fun ordinalPosition(number: Int): String {
        val suffix = when {
            number % 100 in 11..13 -> "th"
            number % 10 == 1 -> "st"
            number % 10 == 2 -> "nd"
            number % 10 == 3 -> "rd"
            else -> "th"
        }
        return "$number$suffix"
    }

    /**
     * Pads each cell to the widest entry in its column, indents each row by four spaces, joins
     * cells with " | " and trims trailing padding. Every row must have at least as many cells as
     * the first row, which the header and row construction keep equal.
     */
    private fun alignedTable(table: List<List<String>>): String {
        val widths = table.first().indices.map { column ->
            table.maxOf { row -> row[column].length }
        }
        return table.joinToString("\n") { row ->
            "    " + row.mapIndexed { column, value ->
                value.padEnd(widths[column])
            }.joinToString(" | ").trimEnd()
        }
    }

    /**
     * Renders, for example, f(a: Int, b: String) from the parameter names and their resolved
     * types.
     */
    private fun signature(parameters: List<FirValueParameterSymbol>, name: Name): String =
        parameters.joinToString(prefix = "$name(", postfix = ")") {
            "${it.name}: ${it.resolvedReturnType.renderReadableCompat()}"
        }

    /**
     * Delegates to hasAnnotationOnActualOrExpect with the exemption class id; used both for the
     * declaration and for its siblings.
     */
    internal fun isExempt(context: CheckerContext, symbol: FirBasedSymbol<*>): Boolean =
        with(context) { symbol.hasAnnotationOnActualOrExpect(WatchdogClassIds.intentionallyInconsistentParameterOrder) }

}
