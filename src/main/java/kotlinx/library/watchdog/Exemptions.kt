package kotlinx.library.watchdog

import kotlin.annotation.AnnotationRetention.BINARY
import kotlin.annotation.AnnotationTarget.*

// The annotations that Watchdog's checks read in the user's code (see fir/WatchdogClassIds.kt).

/** Why an exemption is intended; [OTHER] needs a non-blank `description` (EXEMPTION_WITHOUT_EXPLANATION). */
public enum class ExemptionReason {
    /** The API existed before and changing it would break users. */
    FOR_BACKWARDS_COMPATIBILITY,

    /** The API is designed this way on purpose. */
    API_DESIGN,

    /** The API is deprecated and goes away. */
    FOR_DEPRECATION,

    /** Any other reason, explained in the `description`. */
    OTHER,
}

/** Marks an annotation class as an internal-API marker: declarations it annotates are internal API. */
@Retention(BINARY)
@Target(ANNOTATION_CLASS)
public annotation class InternalAnnotationMarker

/** Exempts an open class, interface or `actual typealias` from OPEN_API_WITHOUT_SUBCLASS_OPT_IN. */
@Retention(BINARY)
@Target(CLASS, TYPEALIAS)
public annotation class IntentionallyOpen(val reason: ExemptionReason = ExemptionReason.OTHER, val description: String = "")

/** Exempts an enum class or sealed hierarchy from EXHAUSTIVE_PUBLIC_API. */
@Retention(BINARY)
@Target(CLASS)
public annotation class IntentionallyExhaustive(val reason: ExemptionReason = ExemptionReason.OTHER, val description: String = "")

/** Exempts a declaration from UNDOCUMENTED_PUBLIC_API. */
@Retention(BINARY)
@Target(CLASS, FUNCTION, PROPERTY, CONSTRUCTOR, TYPEALIAS)
public annotation class IntentionallyUndocumented(val reason: ExemptionReason = ExemptionReason.OTHER, val description: String = "")

/** Exempts a type alias for a function type from FUNCTION_TYPE_ALIAS_PUBLIC_API. */
@Retention(BINARY)
@Target(TYPEALIAS)
public annotation class IntentionallyFunctionTypeAlias(val reason: ExemptionReason = ExemptionReason.OTHER, val description: String = "")

/** Exempts a `data class` from DATA_CLASS_PUBLIC_API. */
@Retention(BINARY)
@Target(CLASS)
public annotation class IntentionallyDataClass(val reason: ExemptionReason = ExemptionReason.OTHER, val description: String = "")

/** Exempts a class from STATEFUL_CLASS_WITHOUT_EQUALS. */
@Retention(BINARY)
@Target(CLASS)
public annotation class IntentionallyWithoutEquals(val reason: ExemptionReason = ExemptionReason.OTHER, val description: String = "")

/** Exempts a class from STATEFUL_CLASS_WITHOUT_EQUALS, _HASH_CODE and _TO_STRING. */
@Retention(BINARY)
@Target(CLASS)
public annotation class IntentionallyWithoutEqualsHashCodeOrToString(val reason: ExemptionReason = ExemptionReason.OTHER, val description: String = "")

/** Exempts a class from STATEFUL_CLASS_WITHOUT_HASH_CODE. */
@Retention(BINARY)
@Target(CLASS)
public annotation class IntentionallyWithoutHashCode(val reason: ExemptionReason = ExemptionReason.OTHER, val description: String = "")

/** Exempts a class from STATEFUL_CLASS_WITHOUT_TO_STRING. */
@Retention(BINARY)
@Target(CLASS)
public annotation class IntentionallyWithoutToString(val reason: ExemptionReason = ExemptionReason.OTHER, val description: String = "")

/** Exempts a declaration, parameter or type usage from MUTABLE_COLLECTION_PUBLIC_API. */
@Retention(BINARY)
@Target(CLASS, FUNCTION, PROPERTY, CONSTRUCTOR, TYPEALIAS, VALUE_PARAMETER, TYPE)
public annotation class IntentionallyMutableCollection(val reason: ExemptionReason = ExemptionReason.OTHER, val description: String = "")

/** Exempts a declaration, parameter or type usage from PAIR_OR_TRIPLE_PUBLIC_API. */
@Retention(BINARY)
@Target(CLASS, FUNCTION, PROPERTY, CONSTRUCTOR, TYPEALIAS, VALUE_PARAMETER, TYPE)
public annotation class IntentionallyPairOrTriple(val reason: ExemptionReason = ExemptionReason.OTHER, val description: String = "")

/** Exempts a function or Boolean parameter from BOOLEAN_PARAMETER_PUBLIC_API. */
@Retention(BINARY)
@Target(FUNCTION, CONSTRUCTOR, VALUE_PARAMETER)
public annotation class IntentionallyBooleanParameter(val reason: ExemptionReason = ExemptionReason.OTHER, val description: String = "")

/** Exempts a declaration, parameter or type usage from NULLABLE_BOOLEAN_PUBLIC_API. */
@Retention(BINARY)
@Target(CLASS, FUNCTION, PROPERTY, CONSTRUCTOR, TYPEALIAS, VALUE_PARAMETER, TYPE)
public annotation class IntentionallyNullableBoolean(val reason: ExemptionReason = ExemptionReason.OTHER, val description: String = "")

/** Exempts a function or constructor from REQUIRED_PARAMETER_AFTER_OPTIONAL. */
@Retention(BINARY)
@Target(FUNCTION, CONSTRUCTOR)
public annotation class IntentionallyRequiredParameterAfterOptional(val reason: ExemptionReason = ExemptionReason.OTHER, val description: String = "")

/** Exempts an overload from INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS. */
@Retention(BINARY)
@Target(FUNCTION, CONSTRUCTOR)
public annotation class IntentionallyInconsistentParameterOrder(val reason: ExemptionReason = ExemptionReason.OTHER, val description: String = "")

/** Exempts an inline function or accessor from INLINE_FUNCTION_WITH_LOGIC. */
@Retention(BINARY)
@Target(FUNCTION, PROPERTY, PROPERTY_GETTER, PROPERTY_SETTER)
public annotation class IntentionallyInlinedLogic(val reason: ExemptionReason = ExemptionReason.OTHER, val description: String = "")

/** Exempts a declaration, or the declarations of a class, from MANGLED_JVM_NAME_PUBLIC_API. */
@Retention(BINARY)
@Target(CLASS, FUNCTION, PROPERTY, CONSTRUCTOR, PROPERTY_GETTER, PROPERTY_SETTER)
public annotation class IntentionallyMangledJvmName(val reason: ExemptionReason = ExemptionReason.OTHER, val description: String = "")

/** Exempts a function, or the functions of a class, from KOTLIN_ONLY_API_WITHOUT_JVM_SYNTHETIC. */
@Retention(BINARY)
@Target(CLASS, FUNCTION)
public annotation class IntentionallyKotlinOnlyApi(val reason: ExemptionReason = ExemptionReason.OTHER, val description: String = "")

/** Exempts a companion function or property, or those of a class, from the companion JVM static checks. */
@Retention(BINARY)
@Target(CLASS, FUNCTION, PROPERTY)
public annotation class IntentionallyNonStaticCompanionApi(val reason: ExemptionReason = ExemptionReason.OTHER, val description: String = "")

/** Exempts a file from TOP_LEVEL_API_WITHOUT_JVM_NAME. */
@Retention(BINARY)
@Target(FILE)
public annotation class IntentionallyDefaultFacadeName(val reason: ExemptionReason = ExemptionReason.OTHER, val description: String = "")

/** Exempts a function or constructor from DEFAULT_PARAMETERS_WITHOUT_JVM_OVERLOADS. */
@Retention(BINARY)
@Target(FUNCTION, CONSTRUCTOR)
public annotation class IntentionallyWithoutJvmOverloads(val reason: ExemptionReason = ExemptionReason.OTHER, val description: String = "")

/** Exempts a declaration, class, parameter or type usage from PUBLIC_TYPE_FROM_NON_TRANSITIVE_DEPENDENCY. */
@Retention(BINARY)
@Target(CLASS, FUNCTION, PROPERTY, CONSTRUCTOR, TYPEALIAS, VALUE_PARAMETER, TYPE)
public annotation class IntentionallyNonTransitiveDependency(val reason: ExemptionReason = ExemptionReason.OTHER, val description: String = "")

/** Exempts a DSL marker from DSL_MARKER_WITHOUT_EXPLICIT_TARGETS and DSL_MARKER_NOOP_TARGET. */
@Retention(BINARY)
@Target(ANNOTATION_CLASS)
public annotation class IntentionallyWrongDslMarkerTargetsForBackwardsCompatibility(val reason: ExemptionReason = ExemptionReason.OTHER, val description: String = "")

/** Exempts a declaration, parameter or type usage from PUBLIC_TYPE_WITH_INTERNAL_API. */
@Retention(BINARY)
@Target(CLASS, FUNCTION, PROPERTY, CONSTRUCTOR, TYPEALIAS, VALUE_PARAMETER, TYPE)
public annotation class IntentionallyExposedInternalApiForBackwardsCompatibility(val reason: ExemptionReason = ExemptionReason.OTHER, val description: String = "")
