package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.fir.expressions.FirAnnotation
import org.jetbrains.kotlin.name.ClassId

/** One annotation a call site can opt into. */
internal class ExemptionCandidate(
    /** The annotation rendered in the error. */
    val annotation: FirAnnotation,
    /** Its annotation class id. */
    val classId: ClassId,
    /** Short suffix naming the site, appended to the message. */
    val kind: String,
    /** Scope rank of the site the annotation was found on. */
    val rank: Int,
    /** The scope group this entry belongs to, or `null` when it has none. */
    val group: Any?,
    /**
     * Where the annotation sits, used to order entries that share a [rank].
     * `""` marks a positionless entry.
     */
    val position: String,
)
