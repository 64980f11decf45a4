package kotlinx.library.watchdog.fir

/**
 * A compiled set of fully-qualified-name patterns with WILDCARD support.
 *
 * Each [patterns] entry is either:
 *
 * * an **exact name** (`kotlinx.coroutines.delay`) — no `*`/`?`; matched by direct set
 *   membership, and/or
 * * a **wildcard** (`kotlinx.datetime.*`, `kotlin.coroutines.*`, `java.time.*`,
 *   `*.delay`) where:
 *     * `*`  — matches a run of characters **that does not cross a `.`** (one segment)
 *     * `**` — matches a run of characters **including dots** (any number of segments)
 *     * `?`  — matches exactly one character (a dot included)
 *   Trailing `.*`/`.**` behave as described (`a.b.*` = every direct symbol of package
 *   `a.b`; `a.b.**` = every symbol of `a.b` and its sub-packages).
 *
 * Matching is a full match on the whole qualified name.
 */
class NamePatterns(patterns: Set<String>) {

    private val names: Set<String> = patterns.filterNotTo(mutableSetOf()) { hasWildcard(it) }

    /**
     * Keeps the set's iteration order, which decides which wildcard `firstMatch` reports when
     * several match.
     */
    private val wildcards: List<Pair<String, Regex>> =
        patterns.filter { hasWildcard(it) }.map { it to wildcardRegex(it) }

    /** True when no pattern (exact or wildcard) was configured. */
    fun isEmpty(): Boolean = names.isEmpty() && wildcards.isEmpty()

    /**
     * The configured pattern string that [name] matches, or `null` when none does.
     *
     * Exact names are checked first; otherwise the first matching wildcard pattern is returned.
     */
    fun firstMatch(name: String): String? =
        if (name in names) name
        else wildcards.firstOrNull { it.second.matches(name) }?.first

    fun matches(name: String): Boolean = firstMatch(name) != null
}

internal fun hasWildcard(s: String): Boolean = s.any { it == '*' || it == '?' }

/** Compiles [pattern] (the `*`/`**`/`?` glob described on [NamePatterns]) to a regex matched against the whole name. */
internal fun wildcardRegex(pattern: String): Regex = buildString {
    // No anchors are added: `Regex.matches` requires the whole name to match.
    var i = 0
    val literal = StringBuilder()
    // Escapes whole literal runs, so `.` and other regex characters in names match only
    // themselves.
    fun flushLiteral() { if (literal.isNotEmpty()) { append(Regex.escape(literal.toString())); literal.clear() } }
    while (i < pattern.length) {
        val c = pattern[i]
        when {
            // Checked before the single-star case so `**` becomes `.*`; `***` yields `.*` then
            // `[^.]*`.
            c == '*' && pattern.getOrNull(i + 1) == '*' -> { flushLiteral(); append(".*"); i += 2 }
            c == '*' -> { flushLiteral(); append("[^.]*"); i++ }
            c == '?' -> { flushLiteral(); append("."); i++ }
            else -> { literal.append(c); i++ }
        }
    }
    // Emits the literal text after the last wildcard, e.g. `delay` in `*.delay`.
    flushLiteral()
}.toRegex()
