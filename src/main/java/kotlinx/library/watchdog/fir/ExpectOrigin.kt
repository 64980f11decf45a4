package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.fir.declarations.FirMemberDeclaration

/**
 * Links candidates found on a copy of an `expect` declaration back to the candidates they were copied from.
 */
internal class ExpectOrigin(
  val expect: FirMemberDeclaration,
  val candidates: List<ExemptionCandidate>,
  /** Maps a copy's position to the position its original is expected at, or null if there is none. */
  val position: (String) -> String?,
) {
  /** The candidates of the same class found at the position [copy] maps back to. */
  fun originalsOf(copy: ExemptionCandidate): List<ExemptionCandidate> {
    // A copy with no mapped position has no originals, so no candidates are matched.
    val expected = position(copy.position) ?: return emptyList()
    // Both class and position must match; several candidates may qualify, so a list is returned.
    return candidates.filter { it.classId == copy.classId && it.position == expected }
  }
}
