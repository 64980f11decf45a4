/*
 * Defines three constants, ALL, PLATFORM and NONE, carrying no data or behavior.
 */
package kotlinx.library.watchdog.fir

internal enum class CheckScope {
    ALL,
    PLATFORM,
    NONE
}
