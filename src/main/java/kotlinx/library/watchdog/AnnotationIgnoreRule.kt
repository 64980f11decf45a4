package kotlinx.library.watchdog

/**
 * A rule that excludes declarations carrying a given annotation from the checks.
 *
 * The string form is `<annotationName>:recursive` for a recursive rule, or just `<annotationName>`
 * for a non-recursive one.
 *
 * @property annotationName the annotation name to look for.
 * @property recursive whether the rule was given with the `recursive` flag.
 */
data class AnnotationIgnoreRule(
    val annotationName: String,
    val recursive: Boolean,
) {
    companion object {
        const val RECURSIVE_FLAG = "recursive"

        /**
         * Parses a single `annotationName` or `annotationName:recursive` spec into an [AnnotationIgnoreRule].
         *
         * Returns `null` for a blank annotation name or for an unknown trailing flag.
         */
        fun parse(spec: String): AnnotationIgnoreRule? {
            // Without a colon the whole spec becomes the name and the flag is empty, so "Foo"
            // parses as a non-recursive rule on "Foo".
            val name = spec.substringBefore(':')
            val flag = spec.substringAfter(':', "")
            if (name.isBlank()) return null
            // Only the text after the first colon is the flag: "Foo:recursive" is recursive,
            // "Foo:" is non-recursive, and "Foo:bar:recursive" is rejected.
            val recursive = when (flag) {
                "", RECURSIVE_FLAG -> flag == RECURSIVE_FLAG
                else -> return null
            }
            return AnnotationIgnoreRule(annotationName = name, recursive = recursive)
        }
    }
}
