/*
 * Reports a watched public declaration that has no KDoc of its own. The check runs in a fixed
 * order. It first looks up the diagnostic's factory and picks a kind string for the declaration; a
 * null kind stops it. Next it drops actualized, unwatched, overriding and exempt declarations.
 * Only then does it search the source tree for a KDoc token, which is the costlier step. The last
 * step chooses the reported name and reports with the kind as the message's parameter value.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.KtNodeTypes
import org.jetbrains.kotlin.diagnostics.DiagnosticReporter
import org.jetbrains.kotlin.diagnostics.reportOn
import org.jetbrains.kotlin.fir.analysis.checkers.MppCheckerKind
import org.jetbrains.kotlin.fir.analysis.checkers.context.CheckerContext
import org.jetbrains.kotlin.fir.analysis.checkers.declaration.FirDeclarationChecker
import org.jetbrains.kotlin.fir.analysis.getChild
import org.jetbrains.kotlin.fir.declarations.FirCallableDeclaration
import org.jetbrains.kotlin.fir.declarations.FirConstructor
import org.jetbrains.kotlin.fir.declarations.FirDeclaration
import org.jetbrains.kotlin.fir.declarations.FirMemberDeclaration
import org.jetbrains.kotlin.fir.declarations.FirNamedFunction
import org.jetbrains.kotlin.fir.declarations.FirProperty
import org.jetbrains.kotlin.fir.declarations.FirRegularClass
import org.jetbrains.kotlin.fir.declarations.FirTypeAlias
import org.jetbrains.kotlin.name.ClassId

/**
 * Reports [WatchdogDiagnostics.UNDOCUMENTED_PUBLIC_API] on a watched public class, type alias, function, secondary
 * constructor or property without its own KDoc; a property of a class only with [reportUndocumentedClassProperties].
 * Overrides and actual declarations (documented on the `expect` side) are skipped.
 */
internal class UndocumentedPublicApiChecker(
    private val severities: WatchdogDiagnosticSeverities,
    private val reportUndocumentedClassProperties: Boolean,
) : FirDeclarationChecker<FirDeclaration>(MppCheckerKind.Common), ExemptingChecker {
    /**
     * The single exempting annotation; the guard in check tests the same ClassId on the
     * declaration and on its `expect` counterpart.
     */
    override val exemptions: Set<ClassId> = setOf(WatchdogClassIds.intentionallyUndocumented)
    /**
     * EXPECT here, where PublicSignatureTypeChecker declares ACTUAL.
     */
    override val pairSide: PairSide = PairSide.EXPECT

    context(context: CheckerContext, reporter: DiagnosticReporter)
    override fun check(declaration: FirDeclaration) {
        // When the severities hold no factory for the diagnostic, the check stops before any other
        // work.
        val factory = severities[WatchdogDiagnostics.UNDOCUMENTED_PUBLIC_API] ?: return
        // A null kind ends the check through the elvis. This covers a primary constructor, any
        // other declaration type, and a class member property while
        // reportUndocumentedClassProperties is false (a top-level property has no containing class
        // and stays in). A class takes its kind from kindParameterValue.
        val kind = when (declaration) {
            is FirRegularClass -> declaration.kindParameterValue
            is FirTypeAlias -> "typeAlias"
            is FirNamedFunction -> "function"
            // A primary constructor is documented with its class.
            is FirConstructor -> "constructor".takeIf { !declaration.isPrimary }
            is FirProperty -> "property".takeIf { reportUndocumentedClassProperties || context.containingClassSymbol == null }
            else -> null
        } ?: return
        // Each branch that yields a non-null kind is one of five member declaration types, so this
        // cast holds and smart-casts the rest of the method.
        declaration as FirMemberDeclaration
        // These cheap filters run before the source tree is searched for KDoc.
        if (declaration.isActualizedDeclaration() || !declaration.isWatchedPublicSourceApi()) return
        // An override is skipped even when it is public and undocumented.
        if ((declaration as? FirCallableDeclaration)?.status?.isOverride == true) return
        // The annotation counts on this declaration or on its `expect` counterpart.
        if (declaration.hasAnnotationOnActualOrExpect(WatchdogClassIds.intentionallyUndocumented)) return
        // With no source element there is no tree to search for KDoc and nothing to report on.
        val source = declaration.source ?: return
        // KDoc written after annotations sits in the modifier list.
        if (source.childToken(context, SourceToken.KDOC) != null ||
            source.getChild(KtNodeTypes.MODIFIER_LIST, depth = 1)?.childToken(context, SourceToken.KDOC) != null
        ) return
        // A constructor is named through reportedName(). The else branch is never reached here,
        // because a non-null kind exists only for the five listed types.
        val name = when (declaration) {
            is FirConstructor -> declaration.reportedName()
            is FirRegularClass -> declaration.name
            is FirTypeAlias -> declaration.name
            is FirNamedFunction -> declaration.name
            is FirProperty -> declaration.name
            else -> null
        } ?: return
        // The kind becomes the message's parameter value, looked up by the factory's name, and the
        // declaration name fills the second argument.
        reporter.reportOn(source, factory, WatchdogDiagnosticMessages.parameterValueFor(factory.name, kind), name)
    }
}
