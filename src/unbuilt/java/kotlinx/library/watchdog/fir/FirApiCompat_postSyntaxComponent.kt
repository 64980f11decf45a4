package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.KtSourceElement
import org.jetbrains.kotlin.fir.SessionHolder
import org.jetbrains.kotlin.fir.analysis.getChild
import org.jetbrains.kotlin.fir.syntax.getSyntaxComponent

/**
 * Finds the direct child of the given token kind, searching one level deep only.
 */
internal fun KtSourceElement.childToken(c: SessionHolder, token: SourceToken): KtSourceElement? {
  // Syntax element ids of the respective tokens.
  val syntaxId = when (token) {
    // This when has no else branch, so every new SourceToken kind needs an id here before it
    // compiles.
    SourceToken.IDENTIFIER -> 50
    SourceToken.CONSTRUCTOR_KEYWORD -> 114
    SourceToken.KDOC -> 4
  }
  // maxDepth = 1 keeps nested matches from being returned.
  return c.session.getSyntaxComponent().getChild(this, syntaxId, maxDepth = 1)
}
