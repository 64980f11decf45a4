/*
 * Acts as a callback that filters each symbol it is handed and appends qualifying constructors,
 * other than the checked declaration, to a caller-owned list. Symbols that are not constructors
 * are ignored, so the caller can pass it every symbol in a scope.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.fir.FirModuleData
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.declarations.FirFunction
import org.jetbrains.kotlin.fir.symbols.FirBasedSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirConstructorSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirFunctionSymbol

internal class ConstructorSiblingCollector(
  private val declaration: FirFunction,
  private val module: FirModuleData,
  private val actual: Boolean,
  private val checker: OverloadParameterOrderChecker,
  private val context: CheckerContext,
  private val siblings: MutableList<FirFunctionSymbol<*>>,
) : (FirBasedSymbol<*>) -> Unit {
  override fun invoke(sibling: FirBasedSymbol<*>) {
    if (sibling !is FirConstructorSymbol) {
      return
    }
    if (sibling == declaration.symbol) {
      return
    }
    if (sibling.rawStatus.isExpect && sibling.moduleData != module) {
      return
    }
    // When the declaration is actual, only non-actual siblings from the same module are kept.
    if (actual && (sibling.rawStatus.isActual || sibling.moduleData != module)) {
      return
    }
    // Exempt constructors are skipped unless they are marked override.
    if (checker.isExempt(context, sibling) && !sibling.rawStatus.isOverride) {
      return
    }
    // The membership check keeps the shared list free of duplicates when one symbol is offered
    // twice.
    if (with(context) { sibling.isWatchedPublicSourceApiSibling() } &&
      sibling !in siblings
    ) {
      siblings += sibling
    }
  }
}
