package kotlinx.library.watchdog.fir

/**
 * Identity of a reported diagnostic for comparing what a checker reports under a probe: the diagnostic's
 * name, the start and end offsets of its span, and its message (one span may carry several findings).
 */
internal data class ReportedDiagnosticKey(val name: String, val startOffset: Int, val endOffset: Int, val message: String)
