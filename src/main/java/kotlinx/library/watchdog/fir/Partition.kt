package kotlinx.library.watchdog.fir

/**
 * The result of partitioning a checker set: the checkers that should run and the
 * [ExemptingChecker]s that are turned off.
 */
internal class Partition<C>(
    /**
     * The checkers left enabled.
     */
    val active: Set<C>,
    /**
     * The [ExemptingChecker]s turned off. They are not run, but they still count as readers of an
     * exemption.
     */
    val disabled: List<ExemptingChecker>,
)
