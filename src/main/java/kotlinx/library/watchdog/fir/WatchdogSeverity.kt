/*
 * Enumerates three severity levels: error, warning, or none.
 */
package kotlinx.library.watchdog.fir

public enum class WatchdogSeverity { ERROR, WARNING, NONE }
