package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.fir.FirSession
import org.jetbrains.kotlin.fir.SessionHolder
import org.jetbrains.kotlin.fir.declarations.getAnnotationByClassId
import org.jetbrains.kotlin.fir.declarations.getSingleMatchedExpectForActualOrNull
import org.jetbrains.kotlin.fir.declarations.toAnnotationClassLikeSymbol
import org.jetbrains.kotlin.fir.extensions.FirExtensionSessionComponent
import org.jetbrains.kotlin.fir.symbols.FirBasedSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirClassLikeSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirEnumEntrySymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirFieldSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirFileSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirNamedFunctionSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirPropertyAccessorSymbol
import org.jetbrains.kotlin.fir.symbols.impl.FirPropertySymbol
import org.jetbrains.kotlin.load.kotlin.PackagePartClassUtils
import org.jetbrains.kotlin.name.JvmStandardClassIds
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.platform.jvm.isJvm

/**
 * Session component holding pattern filters for API declarations. Each name set is wrapped in
 * NamePatterns once, when the component is built.
 */
class ConfiguredApiFilters(
    session: FirSession,
    excludedNames: Set<String>,
    includedNames: Set<String>,
    includedAnnotations: Set<String>,
) : FirExtensionSessionComponent(session), SessionHolder {
    private val excludedNames: NamePatterns = NamePatterns(excludedNames)
    private val includedNames: NamePatterns = NamePatterns(includedNames)
    private val includedAnnotations: NamePatterns = NamePatterns(includedAnnotations)

    /**
     * Computed once. When false, watches treats every chain that is not excluded as watched.
     */
    val hasInclusionRules: Boolean = !this.includedNames.isEmpty() || !this.includedAnnotations.isEmpty()

    /**
     * Gives the first exclusion pattern that matches the symbol's own name. It is null when there
     * are no exclusion rules or the symbol has no filter name.
     */
    fun excludingPattern(symbol: FirBasedSymbol<*>): String? {
        if (excludedNames.isEmpty()) return null
        val ownName = symbol.filterName() ?: return null
        return excludedNames.firstMatch(ownName)
    }

    /**
     * Name rules are tried before annotation rules. An accessor is matched by its property's name,
     * and by annotations on the property or on either accessor.
     */
    fun includes(symbol: FirBasedSymbol<*>): Boolean {
        if (!includedNames.isEmpty()) {
            val ownName = symbol.filterName()
            if (ownName != null && includedNames.matches(ownName)) return true
        }
        if (includedAnnotations.isEmpty()) return false
        if (hasIncludedAnnotationOnSelfOrAccessor(symbol)) return true
        if (symbol is FirPropertyAccessorSymbol && hasIncludedAnnotationOnSelfOrAccessor(symbol.propertySymbol)) return true
        // An actual declaration also counts when its expect counterpart, or a declaration enclosing it,
        // carries an included annotation.
        val expected = symbol.getSingleMatchedExpectForActualOrNull() ?: return false
        if (hasIncludedAnnotationOnSelfOrAccessor(expected)) return true
        return expected.enclosingDeclarationsOfSymbol().any { it.hasIncludedAnnotation() }
    }

    /**
     * An annotation whose class cannot be resolved never matches.
     */
    private fun FirBasedSymbol<*>.hasIncludedAnnotation(): Boolean = apiAnnotations().any { annotationCall ->
        val classId = annotationCall.toAnnotationClassLikeSymbol(session)?.classId ?: return@any false
        includedAnnotations.matches(classId.asSingleFqName().asString())
    }

    // A property also counts as annotated when its getter or setter carries an included annotation.
    private fun hasIncludedAnnotationOnSelfOrAccessor(symbol: FirBasedSymbol<*>): Boolean {
        if (symbol.hasIncludedAnnotation()) return true
        return when (symbol) {
            is FirPropertySymbol -> (symbol.getterSymbol?.hasIncludedAnnotation() == true) ||
                (symbol.setterSymbol?.hasIncludedAnnotation() == true)
            else -> false
        }
    }

    /**
     * Exclusion wins over inclusion, so a chain matched by both is not watched.
     */
    fun watches(chain: List<FirBasedSymbol<*>>): Boolean = !excludes(chain) && (!hasInclusionRules || includesAny(chain))

    /**
     * A chain is excluded when any symbol in it matches, such as an enclosing class of the member.
     */
    fun excludes(chain: List<FirBasedSymbol<*>>): Boolean {
        if (excludedNames.isEmpty()) return false
        if (chain.any { excludingPattern(it) != null }) return true
        // Top-level members may also be excluded by the name of their JVM file facade class.
        return facadeClassName(chain)?.let { excludedNames.matches(it) } == true
    }

    fun includesAny(chain: List<FirBasedSymbol<*>>): Boolean {
        if (chain.any { includes(it) }) return true
        if (includedNames.isEmpty()) return false
        // Top-level members may also be included by the name of their JVM file facade class.
        return facadeClassName(chain)?.let { includedNames.matches(it) } == true
    }

    // Fully qualified name of the JVM file facade class that holds a top-level function or property:
    // the `@file:JvmName` value if present, otherwise the default name derived from the file name.
    // Returns null for chains inside a class, without a function or property, or outside a JVM module.
    private fun facadeClassName(chain: List<FirBasedSymbol<*>>): String? {
        // Members inside a class are matched through the class symbol in the chain, so no facade
        // name applies.
        if (chain.any { it is FirClassLikeSymbol<*> }) return null
        if (chain.none { it is FirNamedFunctionSymbol || it is FirPropertySymbol }) return null
        val fileSymbol = chain.firstNotNullOfOrNull { it as? FirFileSymbol } ?: return null
        // Facade classes are a JVM notion. Common module data is skipped even when the platform is
        // JVM.
        if (!fileSymbol.moduleData.platform.isJvm() || fileSymbol.moduleData.isCommon) return null
        val file = fileSymbol.fir
        val shortName = fileSymbol.resolvedAnnotationsWithArguments
            .getAnnotationByClassId(JvmStandardClassIds.Annotations.JvmName, session)
            ?.getStringArgumentCompat(this, Name.identifier("name"))
            ?: PackagePartClassUtils.getFilePartShortName(file.name)
        return file.packageDirective.packageFqName.child(Name.identifier(shortName)).asString()
    }
}

/**
 * Null when no ConfiguredApiFilters component is registered for the session.
 */
val FirSession.configuredApiFilters: ConfiguredApiFilters? by FirSession.nullableSessionComponentAccessor<ConfiguredApiFilters>()

// Fully qualified name used to match a symbol against name patterns; null for local classes and
// symbols that have no such name. Accessors are matched by the name of their property.
internal fun FirBasedSymbol<*>.filterName(): String? = when (this) {
    is FirClassLikeSymbol<*> -> classId.takeIf { !it.isLocal }?.asSingleFqName()?.asString()
    is FirPropertyAccessorSymbol -> propertySymbol.filterName()
    is FirNamedFunctionSymbol,
    is FirPropertySymbol,
    is FirEnumEntrySymbol,
    is FirFieldSymbol,
    -> callableId?.asSingleFqName()?.asString()
    else -> null
}
