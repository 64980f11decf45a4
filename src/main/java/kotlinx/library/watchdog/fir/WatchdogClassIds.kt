/*
 * Holds compiler ClassId constants naming annotations by package and simple name: one for
 * kotlin.SubclassOptInRequired and the rest under kotlinx.library.watchdog, built by the private
 * classId extension. The exemption annotations are also gathered into exemptionAnnotations, so a
 * caller can test any annotation's ClassId with a single set lookup. Properties of an object
 * initialize top to bottom, so the package has to come first and the set has to come after every
 * constant it lists.
 */
package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name

/**
 * Kotlin compiler [ClassId] references for the watchdog annotations.
 */
internal object WatchdogClassIds {
    /**
     * Declared before every classId call because those initializers read it; moved below them,
     * they would see it uninitialized.
     */
    private val annotationsPackage: FqName = FqName("kotlinx.library.watchdog")

    /**
     * Built directly because SubclassOptInRequired sits in the kotlin package, not under
     * annotationsPackage.
     */
    val subclassOptInRequired = ClassId(FqName("kotlin"), Name.identifier("SubclassOptInRequired"))

    val intentionallyOpen = annotationsPackage.classId("IntentionallyOpen")

    val intentionallyExhaustive = annotationsPackage.classId("IntentionallyExhaustive")

    val intentionallyUndocumented = annotationsPackage.classId("IntentionallyUndocumented")

    val intentionallyFunctionTypeAlias = annotationsPackage.classId("IntentionallyFunctionTypeAlias")

    val intentionallyDataClass = annotationsPackage.classId("IntentionallyDataClass")

    val intentionallyWithoutEquals = annotationsPackage.classId("IntentionallyWithoutEquals")

    val intentionallyWithoutEqualsHashCodeOrToString = annotationsPackage.classId("IntentionallyWithoutEqualsHashCodeOrToString")

    val intentionallyWithoutHashCode = annotationsPackage.classId("IntentionallyWithoutHashCode")

    val intentionallyWithoutToString = annotationsPackage.classId("IntentionallyWithoutToString")

    val intentionallyMutableCollection = annotationsPackage.classId("IntentionallyMutableCollection")

    val intentionallyPairOrTriple = annotationsPackage.classId("IntentionallyPairOrTriple")

    val intentionallyBooleanParameter = annotationsPackage.classId("IntentionallyBooleanParameter")

    val intentionallyNullableBoolean = annotationsPackage.classId("IntentionallyNullableBoolean")

    val intentionallyRequiredParameterAfterOptional = annotationsPackage.classId("IntentionallyRequiredParameterAfterOptional")

    val intentionallyInconsistentParameterOrder = annotationsPackage.classId("IntentionallyInconsistentParameterOrder")

    val intentionallyInlinedLogic = annotationsPackage.classId("IntentionallyInlinedLogic")

    val intentionallyMangledJvmName = annotationsPackage.classId("IntentionallyMangledJvmName")

    val intentionallyKotlinOnlyApi = annotationsPackage.classId("IntentionallyKotlinOnlyApi")

    val intentionallyNonStaticCompanionApi = annotationsPackage.classId("IntentionallyNonStaticCompanionApi")

    val intentionallyDefaultFacadeName = annotationsPackage.classId("IntentionallyDefaultFacadeName")

    val intentionallyWithoutJvmOverloads = annotationsPackage.classId("IntentionallyWithoutJvmOverloads")

    val intentionallyNonTransitiveDependency = annotationsPackage.classId("IntentionallyNonTransitiveDependency")

    // Not part of [exemptionAnnotations].
    val intentionallyWrongDslMarkerTargetsForBackwardsCompatibility =
        annotationsPackage.classId("IntentionallyWrongDslMarkerTargetsForBackwardsCompatibility")
    /**
     * Like the DSL-marker annotation above, this and internalAnnotationMarker are left out of
     * exemptionAnnotations, so a membership check against that set does not match them.
     */
    val intentionallyExposedInternalApiForBackwardsCompatibility =
        annotationsPackage.classId("IntentionallyExposedInternalApiForBackwardsCompatibility")
    val internalAnnotationMarker = annotationsPackage.classId("InternalAnnotationMarker")

    /**
     * Lists all 22 exemption constants above; a new exemption annotation matches this set only
     * once it is added here, below its own declaration.
     */
    val exemptionAnnotations: Set<ClassId> = setOf(
        intentionallyOpen,
        intentionallyExhaustive,
        intentionallyUndocumented,
        intentionallyFunctionTypeAlias,
        intentionallyDataClass,
        intentionallyWithoutEquals,
        intentionallyWithoutEqualsHashCodeOrToString,
        intentionallyWithoutHashCode,
        intentionallyWithoutToString,
        intentionallyMutableCollection,
        intentionallyPairOrTriple,
        intentionallyBooleanParameter,
        intentionallyNullableBoolean,
        intentionallyRequiredParameterAfterOptional,
        intentionallyInconsistentParameterOrder,
        intentionallyInlinedLogic,
        intentionallyMangledJvmName,
        intentionallyKotlinOnlyApi,
        intentionallyNonStaticCompanionApi,
        intentionallyDefaultFacadeName,
        intentionallyWithoutJvmOverloads,
        intentionallyNonTransitiveDependency,
    )

    /**
     * Joins the package and the simple name, so annotationsPackage.classId("IntentionallyOpen")
     * names kotlinx.library.watchdog.IntentionallyOpen.
     */
    private fun FqName.classId(simpleName: String): ClassId =
        ClassId(this, Name.identifier(simpleName))
}
