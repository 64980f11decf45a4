package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.fir.FirSession
import org.jetbrains.kotlin.fir.extensions.FirExtensionSessionComponent

/**
 * Present in a session when `@Deprecated` declarations are left out of the checks.
 */
class IgnoredDeprecatedApi(session: FirSession) : FirExtensionSessionComponent(session)

val FirSession.ignoredDeprecatedApi: IgnoredDeprecatedApi? by FirSession.nullableSessionComponentAccessor<IgnoredDeprecatedApi>()
