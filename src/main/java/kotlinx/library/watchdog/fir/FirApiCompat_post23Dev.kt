/*
 * Reports whether a class-like declaration is local by reading its isLocal flag directly.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.fir.declarations.FirClassLikeDeclaration

internal val FirClassLikeDeclaration.isLocalCompat: Boolean get() = isLocal
