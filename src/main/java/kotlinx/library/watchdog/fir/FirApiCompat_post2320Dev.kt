/*
 * Forwards readable rendering of a cone type straight to the compiler's renderReadable.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.fir.types.ConeKotlinType
import org.jetbrains.kotlin.fir.types.renderReadable

internal fun ConeKotlinType.renderReadableCompat() = renderReadable()
