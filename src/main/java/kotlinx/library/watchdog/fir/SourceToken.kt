package kotlinx.library.watchdog.fir

/**
 * The source token a diagnostic is anchored on.
 */
internal enum class SourceToken {
    IDENTIFIER,

    /** The `constructor` keyword. */
    CONSTRUCTOR_KEYWORD,

    /** The KDoc block. */
    KDOC,
}
