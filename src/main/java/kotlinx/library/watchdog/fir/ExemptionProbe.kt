package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.fir.expressions.FirAnnotation
import org.jetbrains.kotlin.name.ClassId

/**
 * Per-thread scope in which given annotations and annotation classes are ignored while a
 * block runs.
 */
internal object ExemptionProbe {

    /**
     * What the current probe ignores, and whether it probes with `actual` set.
     */
    private class Ignored(
        val annotations: List<FirAnnotation>,
        val classIds: Set<ClassId>,
        val actual: Boolean,
    )

    /**
     * Holds the innermost running probe for this thread only; null means no probe is running, so
     * probes on other threads never affect this one.
     */
    private val ignored = ThreadLocal<Ignored?>()

    /**
     * True while a probe started with `actual` set is running on this thread.
     */
    val probingActual: Boolean
        get() = ignored.get()?.actual == true

    /**
     * Runs [block] with the given annotations and annotation classes ignored, restoring the
     * enclosing probe afterwards.
     *
     * @param annotations annotations ignored while [block] runs.
     * @param classIds annotation classes ignored while [block] runs.
     * @param actual value reported by [probingActual] while [block] runs.
     */
    fun <R> probing(
        annotations: List<FirAnnotation> = emptyList(),
        classIds: Set<ClassId> = emptySet(),
        actual: Boolean = false,
        block: () -> R,
    ): R {
        // Saved so a nested probe can hand back the outer one when it ends.
        val enclosing = ignored.get()
        // The inner probe replaces the outer sets rather than adding to them.
        ignored.set(Ignored(annotations, classIds, actual))
        try {
            return block()
        } finally {
            // With no outer probe, the value is removed so the thread keeps no leftover.
            if (enclosing == null) ignored.remove() else ignored.set(enclosing)
        }
    }

    /**
     * False when no probe is running; otherwise true for a listed annotation class or a listed
     * annotation.
     */
    fun ignores(annotation: FirAnnotation, classId: ClassId): Boolean {
        val probing = ignored.get() ?: return false
        if (classId in probing.classIds) return true
        // A different annotation object still matches when sameSourceAs holds.
        return probing.annotations.any { it === annotation || it.sameSourceAs(annotation) }
    }
}
