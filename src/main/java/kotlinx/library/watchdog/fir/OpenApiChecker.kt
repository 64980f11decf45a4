package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.descriptors.ClassKind
import org.jetbrains.kotlin.descriptors.Modality
import org.jetbrains.kotlin.fir.FirSession
import org.jetbrains.kotlin.fir.moduleData
import org.jetbrains.kotlin.fir.declarations.constructors
import org.jetbrains.kotlin.fir.declarations.getAnnotationByClassId
import org.jetbrains.kotlin.fir.symbols.FirBasedSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirConstructorSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirRegularClassSymbol

/**
 * Whether this symbol belongs to the session's module or to one of the modules it
 * `dependsOn` (see [org.jetbrains.kotlin.fir.FirModuleData.allDependsOnDependencies]).
 */
fun FirBasedSymbol<*>.isFromModuleOf(session: FirSession): Boolean =
    moduleData == session.moduleData || moduleData in session.moduleData.allDependsOnDependencies

/**
 * Whether the class permits subclasses: a plain `class` that is open or abstract and has a
 * public-API constructor among [constructors], or a non-sealed `interface`. Other class kinds
 * are excluded.
 */
internal fun FirRegularClassSymbol.isOpenForSubclassing(
    constructors: List<FirConstructorSymbol>,
): Boolean =
    when (classKind) {
        // A final or sealed class, or one with no public-API constructor (including an empty
        // list), cannot be subclassed by clients, so it is never reported.
        ClassKind.CLASS ->
            resolvedStatus.modality.let { it == Modality.OPEN || it == Modality.ABSTRACT } &&
                constructors.any { it.resolvedStatus.visibility.isPublicAPI }
        // Sealed interfaces only admit implementations the compiler already knows, so only open
        // interfaces count.
        ClassKind.INTERFACE -> resolvedStatus.modality != Modality.SEALED
        else -> false
    }

/** Whether this class is open for subclassing and lacks a `SubclassOptInRequired` annotation. */
internal fun FirRegularClassSymbol.reportsOpenApi(session: FirSession): Boolean =
    isOpenForSubclassing(
        if (classKind == ClassKind.CLASS) constructors(session) else emptyList()
    ) &&
        getAnnotationByClassId(WatchdogClassIds.subclassOptInRequired, session) == null
