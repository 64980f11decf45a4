/*
 * Declares three side values, EXPECT, ACTUAL and BOTH, with no behaviour.
 */
package kotlinx.library.watchdog.fir

enum class PairSide {
    EXPECT,
    ACTUAL,
    BOTH,
}
