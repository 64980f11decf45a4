/*
 * Records Kotlin compiler diagnostics as tab-separated lines appended to a file, and wraps a
 * diagnostic reporter so that each unsuppressed diagnostic is recorded and can still be passed on.
 * Each row holds a name, a file path, the element's start and end offsets, a range's start and end
 * offsets, and then escaped parameters. Callers can also write extra EXPECT_ACTUAL_PAIR and
 * REDUNDANT_COPY rows, whose range columns repeat the element offsets. All recorder instances take
 * one shared lock, so their appends don't interleave.
 */
package kotlinx.library.watchdog.fir

import java.io.File
import java.lang.reflect.Method
import org.jetbrains.kotlin.KtSourceElement
import org.jetbrains.kotlin.diagnostics.DiagnosticContext
import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.diagnostics.KtDiagnostic
import org.jetbrains.kotlin.diagnostics.KtDiagnosticWithParameters1
import org.jetbrains.kotlin.diagnostics.KtDiagnosticWithParameters2
import org.jetbrains.kotlin.diagnostics.KtDiagnosticWithParameters3
import org.jetbrains.kotlin.diagnostics.KtDiagnosticWithParameters4
import org.jetbrains.kotlin.diagnostics.KtDiagnosticWithSource
import org.jetbrains.kotlin.fir.resolve.providers.firProvider
import org.jetbrains.kotlin.fir.symbols.FirBasedSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirCallableSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirClassLikeSymbol

class WatchdogDiagnosticsRecorder(
    private val outputFile: File
) {
    /**
     * Diagnostics that lack a source element or a containing file path are dropped without a row;
     * parameters are turned into strings with toString.
     */
    fun record(diagnostic: KtDiagnostic, context: DiagnosticContext) {
        val source = diagnostic as? KtDiagnosticWithSource ?: return
        val element = source.element ?: return
        val filePath = context.containingFilePath ?: return
        val range = source.firstRange
        append(
            listOf(
                source.factoryName,
                filePath,
                element.startOffset,
                element.endOffset,
                range.startOffset,
                range.endOffset
            ),
            diagnostic.parameters()
        )
    }

    fun recordExpectActualPair(
        actualPath: String,
        actual: KtSourceElement,
        expectPath: String,
        expect: KtSourceElement
    ) {
        // The expect side's path and offsets go in as three parameters, which keeps the six fixed
        // columns the same as in a diagnostic row.
        append(
            listOf(
                EXPECT_ACTUAL_PAIR,
                actualPath,
                actual.startOffset,
                actual.endOffset,
                actual.startOffset,
                actual.endOffset
            ),
            listOf(
                expectPath,
                expect.startOffset.toString(),
                expect.endOffset.toString()
            )
        )
    }

    fun recordRedundantCopy(
        path: String,
        copy: KtSourceElement,
        parameters: List<String>
    ) {
        append(
            listOf(
                REDUNDANT_COPY,
                path,
                copy.startOffset,
                copy.endOffset,
                copy.startOffset,
                copy.endOffset
            ),
            parameters
        )
    }

    // Fixed fields are written as they are; only the parameters are escaped.
    private fun append(fields: List<Any>, parameters: List<String>) {
        // Example: the fields X, a.kt, 3, 9, 3, 9 with the parameter p<tab>q give X, a.kt, 3, 9,
        // 3, 9 and p\tq, joined by tabs and ending in one newline.
        val line = (fields.map { it.toString() } + parameters.map { it.escaped() })
            .joinToString(separator = "\t", postfix = "\n")

        // The lock lives in the companion object, so it is held across every recorder and every
        // output file; mkdirs creates any missing parent directories before the append.
        synchronized(APPEND_LOCK) {
            outputFile.parentFile?.mkdirs()
            outputFile.appendText(line)
        }
    }

    // Offsets of the diagnostic's first range, read reflectively.
    private val KtDiagnosticWithSource.firstRange: TextRange
        get() {
            // FIRST_RANGE is looked up once, but the getters are found on the returned object's
            // runtime class on every call.
            val range = FIRST_RANGE.invoke(this)
            val getStartOffset = range.javaClass.getMethod("getStartOffset")
            val getEndOffset = range.javaClass.getMethod("getEndOffset")
            return TextRange(
                startOffset = getStartOffset.invoke(range) as Int,
                endOffset = getEndOffset.invoke(range) as Int
            )
        }

    /**
     * Only the one- to four-parameter variants match, so any other diagnostic gives an empty list;
     * a null parameter becomes the string "null".
     */
    private fun KtDiagnostic.parameters(): List<String> =
        when (this) {
            is KtDiagnosticWithParameters1<*> -> listOf(a)
            is KtDiagnosticWithParameters2<*, *> -> listOf(a, b)
            is KtDiagnosticWithParameters3<*, *, *> -> listOf(a, b, c)
            is KtDiagnosticWithParameters4<*, *, *, *> -> listOf(a, b, c, d)
            else -> emptyList()
        }.map { it.toString() }

    private class TextRange(
        val startOffset: Int,
        val endOffset: Int
    )

    /**
     * Backslashes are doubled first, so the backslashes added for tabs and line breaks are not
     * doubled again.
     */
    private fun String.escaped(): String =
        replace("\\", "\\\\")
            .replace("\t", "\\t")
            .replace("\n", "\\n")
            .replace("\r", "\\r")

    companion object {
        private val APPEND_LOCK = Any()
        private val FIRST_RANGE: Method =
            KtDiagnosticWithSource::class.java.getMethod("getFirstRange")
        const val EXPECT_ACTUAL_PAIR = "EXPECT_ACTUAL_PAIR"
        const val REDUNDANT_COPY = "REDUNDANT_COPY"
    }
}

internal fun recordingDiagnosticReporter(
    delegate: DiagnosticReporter,
    recorder: WatchdogDiagnosticsRecorder,
    print: Boolean = true
): DiagnosticReporter {
    // Suppressed diagnostics are not recorded but are still forwarded when print is true; a null
    // diagnostic is only forwarded.
    return delegatingDiagnosticReporter(delegate) { diagnostic: KtDiagnostic?, context: DiagnosticContext ->
        if (diagnostic != null && !context.isDiagnosticSuppressed(diagnostic)) {
            recorder.record(diagnostic, context)
        }

        if (print) {
            delegate.report(diagnostic, context)
        }
    }
}

/**
 * Gives null for symbols that are neither class-like nor callable, or when no containing file or
 * source file is found.
 */
internal fun FirBasedSymbol<*>.sourceFilePath(): String? =
    moduleData.session.firProvider
        .let { firProvider ->
            when (this) {
                is FirClassLikeSymbol<*> -> firProvider.getFirClassifierContainerFileIfAny(this)
                is FirCallableSymbol<*> -> firProvider.getFirCallableContainerFile(this)
                else -> null
            }?.sourceFile?.path
        }
