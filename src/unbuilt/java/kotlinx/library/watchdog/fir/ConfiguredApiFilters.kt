/*
 * Decides whether an API declaration is watched, using three configured pattern sets: excluded
 * names, included names and included annotation class names. A declaration arrives as a chain of
 * symbols. Exclusion wins when any symbol's qualified name, or the file facade class name of a
 * top-level JVM function or property, matches an excluded pattern. Otherwise everything is watched
 * when no inclusion rules exist. When they do exist, some symbol must match an included name,
 * carry an included annotation (directly, through an accessor or property, or through its matched
 * expect declaration), or sit in a matching facade class.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.fir.FirSession
import org.jetbrains.kotlin.fir.SessionHolder
import org.jetbrains.kotlin.fir.declarations.FirFile
import org.jetbrains.kotlin.fir.declarations.getAnnotationByClassId
import org.jetbrains.kotlin.fir.declarations.getSingleMatchedExpectForActualOrNull
import org.jetbrains.kotlin.fir.declarations.toAnnotationClassLikeSymbol
import org.jetbrains.kotlin.fir.extensions.FirExtensionSessionComponent
import org.jetbrains.kotlin.fir.symbols.FirBasedSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirClassLikeSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirFileSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirNamedFunctionSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirPropertyAccessorSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirPropertySymbol
import org.jetbrains.kotlin.load.kotlin.PackagePartClassUtils
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.name.JvmStandardClassIds
import org.jetbrains.kotlin.platform.jvm.isJvm

internal class ConfiguredApiFilters(
    session: FirSession,
    excludedNames: Set<String>,
    includedNames: Set<String>,
    includedAnnotations: Set<String>,
) : FirExtensionSessionComponent(session), SessionHolder {
    private val excludedNames = NamePatterns(excludedNames)
    private val includedNames = NamePatterns(includedNames)
    private val includedAnnotations = NamePatterns(includedAnnotations)
    /**
     * False only when both include sets are empty; watches then skips inclusion checks entirely,
     * so an empty include configuration admits every non-excluded declaration.
     */
    val hasInclusionRules: Boolean = !this.includedNames.isEmpty() || !this.includedAnnotations.isEmpty()

    /**
     * Reports which excluded pattern matched, so the caller can name it; null when there are no
     * exclusions or the symbol has no filter name.
     */
    fun excludingPattern(symbol: FirBasedSymbol<*>): String? {
        if (excludedNames.isEmpty()) return null
        val name = filterName(symbol) ?: return null
        return excludedNames.firstMatch(name)
    }

    fun includes(symbol: FirBasedSymbol<*>): Boolean {
        if (!includedNames.isEmpty()) {
            val name = filterName(symbol)
            if (name != null && includedNames.matches(name)) return true
        }
        // The expect fallback below is annotation-only, so with no annotation patterns a symbol
        // not matched by name is not included.
        if (includedAnnotations.isEmpty()) return false
        if (hasIncludedAnnotationOnSelfOrAccessor(symbol)) return true

        // An accessor also counts when its property, or that property's other accessor, carries an
        // included annotation.
        if (symbol is FirPropertyAccessorSymbol && hasIncludedAnnotationOnSelfOrAccessor(symbol.propertySymbol)) return true

        // Fall back to the matching expect declaration and its enclosing declarations.
        val expectSymbol = symbol.getSingleMatchedExpectForActualOrNull() ?: return false
        if (hasIncludedAnnotationOnSelfOrAccessor(expectSymbol)) return true
        // For an actual member, an included annotation on the enclosing declaration of its expect
        // counterpart is enough.
        return enclosingDeclarationsOfSymbol(expectSymbol).any { hasIncludedAnnotation(it) }
    }

    private fun hasIncludedAnnotationOnSelfOrAccessor(symbol: FirBasedSymbol<*>): Boolean {
        if (hasIncludedAnnotation(symbol)) return true
        // A property counts when either of its accessors is annotated, mirroring the
        // accessor-to-property check in includes.
        if (symbol is FirPropertySymbol) {
            if (symbol.getterSymbol?.let(::hasIncludedAnnotation) == true) return true
            if (symbol.setterSymbol?.let(::hasIncludedAnnotation) == true) return true
        }
        return false
    }

    // Exclusion overrides inclusion.
    fun watches(chain: List<FirBasedSymbol<*>>): Boolean =
        !excludes(chain) && (!hasInclusionRules || includesAny(chain))

    fun excludes(chain: List<FirBasedSymbol<*>>): Boolean {
        if (excludedNames.isEmpty()) return false
        // One matching symbol excludes the whole chain, so excluding a class name also excludes
        // every member chained under it.
        if (chain.any { excludingPattern(it) != null }) return true
        val facadeName = facadeClassName(chain)
        if (facadeName != null && excludedNames.matches(facadeName)) return true
        return false
    }

    fun includesAny(chain: List<FirBasedSymbol<*>>): Boolean {
        if (chain.any { includes(it) }) return true
        if (includedNames.isEmpty()) return false
        // The facade fallback uses name patterns only, because a facade class has no annotations
        // of its own to match.
        return facadeClassName(chain)?.let { includedNames.matches(it) } == true
    }

    // Top-level functions and properties on JVM have no class declaration to carry the rule:
    // match rules against the file facade class name instead.
    private fun facadeClassName(chain: List<FirBasedSymbol<*>>): String? {
        // A class in the chain means the member already has a real owning class, so no facade name
        // applies.
        if (chain.any { it is FirClassLikeSymbol }) return null
        if (chain.none { it is FirNamedFunctionSymbol || it is FirPropertySymbol }) return null
        val symbol = chain.firstNotNullOfOrNull { it as? FirFileSymbol } ?: return null
        // Non-JVM platforms and common modules do not get a facade class.
        if (!symbol.moduleData.platform.isJvm() || symbol.moduleData.isCommon) return null
        val firFile = symbol.fir as FirFile
        // A @file:JvmName value wins over the name derived from the file name. For example,
        // Utils.kt in package a.b gives a.b.UtilsKt.
        val partName = symbol.resolvedAnnotationsWithArguments
            .getAnnotationByClassId(JvmStandardClassIds.Annotations.JvmName, session)
            ?.let { getStringArgumentCompat(it, Name.identifier("name")) }
            ?: PackagePartClassUtils.getFilePartShortName(firFile.name)
        return firFile.packageDirective.packageFqName.child(Name.identifier(partName)).asString()
    }

    /**
     * An annotation whose class cannot be resolved is treated as not matching.
     */
    private fun hasIncludedAnnotation(symbol: FirBasedSymbol<*>): Boolean =
        symbol.apiAnnotations().any { annotation ->
            annotation.toAnnotationClassLikeSymbol(session)?.classId?.asSingleFqName()?.asString()
                ?.let { includedAnnotations.matches(it) } == true
        }
}
