package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.fir.symbols.impl.FirFunctionSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirNamedFunctionSymbol
import org.jetbrains.kotlin.fir.unwrapFakeOverrides

/**
 * Passes each named function member, unwrapped from fake overrides, to [action].
 */
class FakeOverrideUnwrappingProcessor(
    private val action: (FirFunctionSymbol<*>) -> Unit,
) : (FirNamedFunctionSymbol) -> Unit {
    /**
     * [action] gets the declared function behind any fake override, so an inherited member is
     * handled as its original symbol.
     */
    override fun invoke(member: FirNamedFunctionSymbol) {
        action(member.unwrapFakeOverrides<FirNamedFunctionSymbol>())
    }
}
