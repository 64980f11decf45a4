package kotlinx.library.watchdog.fir

import java.nio.file.Path
import org.jetbrains.kotlin.name.ClassId

/**
 * Diagnostic data for [WatchdogDiagnostics.PUBLIC_TYPE_FROM_NON_TRANSITIVE_DEPENDENCY]: the
 * referenced classifier and the dependency origin path it was resolved from.
 */
public data class NonTransitiveType(val classId: ClassId, val origin: Path)
