package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.fir.FirModuleData
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.declarations.FirFunction
import org.jetbrains.kotlin.fir.symbols.impl.FirFunctionSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirNamedFunctionSymbol
import org.jetbrains.kotlin.fir.unwrapFakeOverrides

/**
 * Collects the watched public sibling functions that [declaration] is compared with into
 * [siblings], each at most once. This lets one list take members from several passes.
 */
internal class ReceiverMemberSiblingCollector(
    private val declaration: FirFunction,
    private val moduleData: FirModuleData,
    private val actual: Boolean,
    private val checker: OverloadParameterOrderChecker,
    private val context: CheckerContext,
    private val siblings: MutableList<FirFunctionSymbol<*>>,
) : (FirNamedFunctionSymbol) -> Unit {
    override fun invoke(member: FirNamedFunctionSymbol) {
        // Work on the original declaration behind substitution and intersection overrides.
        val sibling: FirFunctionSymbol<*> = member.unwrapFakeOverrides<FirNamedFunctionSymbol>()
        if (sibling == declaration.symbol) {
            // The declaration being checked is not its own sibling.
            return
        }
        if (sibling.rawStatus.isExpect && sibling.moduleData != moduleData) {
            // Expect siblings only count when they come from the current module.
            return
        }
        if (actual && (sibling.rawStatus.isActual || sibling.moduleData != moduleData)) {
            // For an actual declaration, only non-actual siblings of the same module count.
            return
        }
        // Exempt siblings drop out of the comparison unless they are overrides.
        if (checker.isExempt(context, sibling)) {
            if (!sibling.rawStatus.isOverride) {
                return
            }
        }

        if (!with(context) { sibling.isWatchedPublicSourceApiSibling() }) return
        // The linear lookup keeps siblings in the order they were first found.
        if (sibling !in siblings) siblings.add(sibling)
    }
}
