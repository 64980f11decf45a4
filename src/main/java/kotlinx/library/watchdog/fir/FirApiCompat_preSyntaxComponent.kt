package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.KtSourceElement
import org.jetbrains.kotlin.fir.SessionHolder
import org.jetbrains.kotlin.fir.analysis.getChild
import org.jetbrains.kotlin.kdoc.lexer.KDocTokens
import org.jetbrains.kotlin.lexer.KtTokens

/**
 * Finds the direct child of the given token kind, searching one level deep only.
 */
internal fun KtSourceElement.childToken(c: SessionHolder, token: SourceToken): KtSourceElement? {
  val elementType = when (token) {
    SourceToken.IDENTIFIER -> KtTokens.IDENTIFIER
    SourceToken.CONSTRUCTOR_KEYWORD -> KtTokens.CONSTRUCTOR_KEYWORD
    SourceToken.KDOC -> KDocTokens.KDOC
  }
  return getChild(elementType, depth = 1)
}
