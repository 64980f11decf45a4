package kotlinx.library.watchdog.fir

/**
 * A checker with the configurable diagnostics it reports: it runs while any of them is enabled.
 */
internal class Toggled<C>(
    val checker: C,
    val diagnostics: List<ConfigurableWatchdogDiagnostic<*>>,
)
