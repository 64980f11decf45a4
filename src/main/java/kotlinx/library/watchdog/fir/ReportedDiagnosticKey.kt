package kotlinx.library.watchdog.fir

/**
 * Identity of a reported diagnostic for comparing what a checker reports under a probe: the diagnostic's
 * name and the start and end offsets of its span.
 */
internal data class ReportedDiagnosticKey(val name: String, val startOffset: Int, val endOffset: Int)
