package kotlinx.library.watchdog.fir

import kotlin.jvm.internal.FunctionReferenceImpl
import org.jetbrains.kotlin.fir.FirModuleData

/** The `::scopeOf` method reference handed to the declaration checkers in [WatchdogFirCheckers],
 * as a function. */
internal class SourceSetScopeRef(
    receiver: SourceSetOwnership,
) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, SourceSetOwnership::class.java, "scopeOf",
    "scopeOf(Lorg/jetbrains/kotlin/fir/FirModuleData;)Lkotlinx/library/watchdog/fir/CheckScope;", 0), (FirModuleData) -> CheckScope {

    /**
     * Casts the receiver stored by the constructor back to SourceSetOwnership; the descriptor
     * string must keep matching scopeOf's parameter and return types.
     */
    override fun invoke(moduleData: FirModuleData): CheckScope =
        (receiver as SourceSetOwnership).scopeOf(moduleData)
}
