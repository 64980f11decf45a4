package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.name.ClassId

/**
 * Exemptions are given as class ids; both optional properties default to none or false.
 */
interface ExemptingChecker {
    val exemptions: Set<ClassId>
    // Exemptions this checker also honors when they are placed on an enclosing class.
    val enclosingClassExemptions: Set<ClassId> get() = emptySet()
    // Whether this checker reads exemptions on sibling declarations.
    val readsExemptionOnSiblings: Boolean get() = false
    val pairSide: PairSide
}
