/*
 * Exposes the isJvmOnly method of a WatchdogDeclarationCheckers instance as a one-argument Boolean
 * function.
 */
package kotlinx.library.watchdog.fir

import kotlin.jvm.internal.FunctionReferenceImpl

internal class JvmOnlyCheck(
    receiver: WatchdogDeclarationCheckers,
) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, WatchdogDeclarationCheckers::class.java, "isJvmOnly",
    "isJvmOnly(Ljava/lang/Object;)Z", 0), (Any) -> Boolean {

    /**
     * The cast is needed because the base class keeps the receiver untyped.
     */
    override fun invoke(declaration: Any): Boolean =
        (receiver as WatchdogDeclarationCheckers).isJvmOnly(declaration)
}
