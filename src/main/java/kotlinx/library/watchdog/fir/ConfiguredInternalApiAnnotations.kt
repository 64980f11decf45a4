/*
 * Registers configured annotation names as a compiler session component and checks annotation
 * classes against them by fully qualified name.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.fir.FirSession
import org.jetbrains.kotlin.fir.extensions.FirExtensionSessionComponent
import org.jetbrains.kotlin.name.ClassId

class ConfiguredInternalApiAnnotations(
    session: FirSession,
    annotationNames: Set<String>,
) : FirExtensionSessionComponent(session) {
    private val patterns: NamePatterns = NamePatterns(annotationNames)

    /**
     * A nested annotation a.b.Outer.Inner is tested as the string a.b.Outer.Inner.
     */
    operator fun contains(annotationClassId: ClassId): Boolean = patterns.matches(annotationClassId.asSingleFqName().asString())
}

/**
 * Null when the session has no such component registered.
 */
val FirSession.configuredInternalApiAnnotations: ConfiguredInternalApiAnnotations? by FirSession.nullableSessionComponentAccessor<ConfiguredInternalApiAnnotations>()
