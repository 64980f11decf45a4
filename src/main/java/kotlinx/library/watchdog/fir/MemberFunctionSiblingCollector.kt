/*
 * Acts as a callback over named member functions. Each one is traced back through substitution and
 * intersection overrides to its underlying declaration. That declaration is then filtered with the
 * same expect/actual, module and exemption rules as constructors and appended to a caller-owned
 * list. Because inherited copies resolve to a single original, several members can map to one
 * symbol, and the final membership check keeps only one entry.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.fir.FirModuleData
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.declarations.FirCallableDeclaration
import org.jetbrains.kotlin.fir.declarations.FirDeclarationOrigin
import org.jetbrains.kotlin.fir.declarations.FirFunction
import org.jetbrains.kotlin.fir.symbols.impl.FirFunctionSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirNamedFunctionSymbol
import org.jetbrains.kotlin.fir.originalForIntersectionOverrideAttr
import org.jetbrains.kotlin.fir.originalForSubstitutionOverrideAttr
import org.jetbrains.kotlin.fir.isIntersectionOverride
import org.jetbrains.kotlin.fir.isSubstitutionOverride

internal class MemberFunctionSiblingCollector(
  private val declaration: FirFunction,
  private val module: FirModuleData,
  private val actual: Boolean,
  private val checker: OverloadParameterOrderChecker,
  private val context: CheckerContext,
  private val siblings: MutableList<FirFunctionSymbol<*>>,
) : (FirNamedFunctionSymbol) -> Unit {
  override fun invoke(member: FirNamedFunctionSymbol) {
    // Follow substitution and intersection overrides back to the original declaration.
    var current: FirCallableDeclaration = member.fir
    // Each pass moves one step toward the original, and the loop ends when neither attribute
    // yields a predecessor.
    while (true) {
      val original =
        when {
          current.isSubstitutionOverride -> current.originalForSubstitutionOverrideAttr
          // Synthetic-origin declarations are also unwrapped through the substitution attribute.
          current.origin is FirDeclarationOrigin.Synthetic -> {
            current.originalForSubstitutionOverrideAttr
          }

          else -> null
        } ?: if (current.isIntersectionOverride) {
          current.originalForIntersectionOverrideAttr
        } else {
          null
        }
      if (original == null) {
        break
      }
      current = original
    }

    // The cast assumes the chain always ends at a named function.
    val sibling = current.symbol as FirNamedFunctionSymbol
    if (sibling == declaration.symbol) {
      return
    }
    if (sibling.rawStatus.isExpect && sibling.moduleData != module) {
      return
    }
    if (actual && (sibling.rawStatus.isActual || sibling.moduleData != module)) {
      return
    }
    // Exempt functions are still collected if they override.
    if (checker.isExempt(context, sibling) && !sibling.rawStatus.isOverride) {
      return
    }
    if (with(context) { sibling.isWatchedPublicSourceApiSibling() } &&
      sibling !in siblings
    ) {
      siblings += sibling
    }
  }
}
