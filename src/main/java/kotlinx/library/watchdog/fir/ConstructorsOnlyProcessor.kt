/*
 * Forwards constructor symbols to the wrapped callback and silently drops every other kind of
 * member symbol.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.fir.symbols.FirBasedSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirConstructorSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirFunctionSymbol

/**
 * Passes only constructor symbols to [action].
 */
class ConstructorsOnlyProcessor(
    private val action: (FirFunctionSymbol<*>) -> Unit,
) : (FirBasedSymbol<*>) -> Unit {
    override fun invoke(member: FirBasedSymbol<*>) {
        // The smart cast from this check lets a constructor symbol go to an action that takes
        // function symbols.
        if (member is FirConstructorSymbol) {
            action(member)
        }
    }
}
