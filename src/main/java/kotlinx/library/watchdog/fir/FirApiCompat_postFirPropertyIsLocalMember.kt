/*
 * Reports whether a FIR property is local by reading its isLocal flag directly.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.fir.declarations.FirProperty

internal val FirProperty.isLocalCompat: Boolean get() = isLocal
