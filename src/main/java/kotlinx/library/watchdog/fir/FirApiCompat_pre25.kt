package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.fir.symbols.impl.FirTypeParameterSymbol
import org.jetbrains.kotlin.fir.types.ConeTypeParameterType

/** Resolves the type parameter symbol through the type's lookup tag. */
internal val ConeTypeParameterType.typeParameterSymbol: FirTypeParameterSymbol get() = lookupTag.typeParameterSymbol
