package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.fir.FirSession

val FirSession.configuredInternalApiAnnotations: ConfiguredInternalApiAnnotations? by FirSession.nullableSessionComponentAccessor<ConfiguredInternalApiAnnotations>()
