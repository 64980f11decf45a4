/*
 * Reads a named string argument of a FIR annotation by delegating to the compiler's
 * getStringArgument.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.fir.SessionHolder
import org.jetbrains.kotlin.fir.declarations.getStringArgument
import org.jetbrains.kotlin.fir.expressions.FirAnnotation
import org.jetbrains.kotlin.name.Name

internal fun FirAnnotation.getStringArgumentCompat(c: SessionHolder, name: Name): String? = getStringArgument(name)
