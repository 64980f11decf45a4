package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.declarations.FirMemberDeclaration
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.Name

/**
 * Subclasses choose only the exemption class; the base checker's positional flags are fixed here
 * for all of them.
 */
abstract class ExposedTypeChecker(exemption: ClassId) :
  PublicSignatureTypeChecker<Name>(false, false, false, true, exemption) {

  /** Only declarations that belong to the watched public source API are checked. */
  override fun isCheckedDeclaration(context: CheckerContext, declaration: FirMemberDeclaration): Boolean =
    with(context) { declaration.isWatchedPublicSourceApi() }
}
