package kotlinx.library.watchdog.fir

import java.nio.file.Path
import org.jetbrains.kotlin.descriptors.SourceElement
import org.jetbrains.kotlin.library.metadata.KlibDeserializedContainerSource

/**
 * Path of the KLIB file a deserialized source element comes from, or null if the element is not from a KLIB.
 */
internal fun SourceElement.klibPathCompat(): Path? = (this as? KlibDeserializedContainerSource)?.klib?.libraryFile?.path?.let { Path.of(it) }
