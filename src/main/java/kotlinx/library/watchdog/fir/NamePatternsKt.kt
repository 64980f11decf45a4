@file:JvmName("NamePatternsKt")

package kotlinx.library.watchdog.fir

internal fun hasWildcard(s: String): Boolean = s.any { it == '*' || it == '?' }

/** Compiles [pattern] (the `*`/`**`/`?` glob described on [NamePatterns]) to a regex matched against the whole name. */
internal fun wildcardRegex(pattern: String): Regex = buildString {
    var i = 0
    val literal = StringBuilder()
    fun flushLiteral() { if (literal.isNotEmpty()) { append(Regex.escape(literal.toString())); literal.clear() } }
    while (i < pattern.length) {
        val c = pattern[i]
        when {
            c == '*' && pattern.getOrNull(i + 1) == '*' -> { flushLiteral(); append(".*"); i += 2 }
            c == '*' -> { flushLiteral(); append("[^.]*"); i++ }
            c == '?' -> { flushLiteral(); append("."); i++ }
            else -> { literal.append(c); i++ }
        }
    }
    flushLiteral()
}.toRegex()
