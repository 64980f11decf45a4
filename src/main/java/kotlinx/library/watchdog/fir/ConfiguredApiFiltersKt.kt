package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.fir.FirSession
import org.jetbrains.kotlin.fir.symbols.FirBasedSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirCallableSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirClassLikeSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirEnumEntrySymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirFieldSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirNamedFunctionSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirPropertyAccessorSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirPropertySymbol

val FirSession.configuredApiFilters: ConfiguredApiFilters? by FirSession.nullableSessionComponentAccessor<ConfiguredApiFilters>()

// Fully qualified name used to match a symbol against name patterns; null for local classes and
// symbols that have no such name. Accessors are matched by the name of their property.
internal fun FirBasedSymbol<*>.filterName(): String? = when (this) {
    is FirClassLikeSymbol<*> -> classId.takeIf { !it.isLocal }?.asSingleFqName()?.asString()
    is FirPropertyAccessorSymbol -> propertySymbol.filterName()
    is FirNamedFunctionSymbol,
    is FirPropertySymbol,
    is FirEnumEntrySymbol,
    is FirFieldSymbol,
    -> (this as FirCallableSymbol<*>).callableId?.asSingleFqName()?.asString()
    else -> null
}
