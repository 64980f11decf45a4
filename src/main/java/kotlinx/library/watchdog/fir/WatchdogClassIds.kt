package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name

/**
 * Kotlin compiler [ClassId] references for the watchdog annotations.
 */
internal object WatchdogClassIds {
    private val annotationsPackage: FqName = FqName("kotlinx.library.watchdog")

    val SubclassOptInRequired = ClassId(FqName("kotlin"), Name.identifier("SubclassOptInRequired"))

    val IntentionallyOpen = annotationsPackage.classId("IntentionallyOpen")

    val IntentionallyExhaustive = annotationsPackage.classId("IntentionallyExhaustive")

    val IntentionallyUndocumented = annotationsPackage.classId("IntentionallyUndocumented")

    val IntentionallyFunctionTypeAlias = annotationsPackage.classId("IntentionallyFunctionTypeAlias")

    val IntentionallyDataClass = annotationsPackage.classId("IntentionallyDataClass")

    val IntentionallyWithoutEquals = annotationsPackage.classId("IntentionallyWithoutEquals")

    val IntentionallyWithoutEqualsHashCodeOrToString = annotationsPackage.classId("IntentionallyWithoutEqualsHashCodeOrToString")

    val IntentionallyWithoutHashCode = annotationsPackage.classId("IntentionallyWithoutHashCode")

    val IntentionallyWithoutToString = annotationsPackage.classId("IntentionallyWithoutToString")

    val IntentionallyMutableCollection = annotationsPackage.classId("IntentionallyMutableCollection")

    val IntentionallyPairOrTriple = annotationsPackage.classId("IntentionallyPairOrTriple")

    val IntentionallyBooleanParameter = annotationsPackage.classId("IntentionallyBooleanParameter")

    val IntentionallyNullableBoolean = annotationsPackage.classId("IntentionallyNullableBoolean")

    val IntentionallyRequiredParameterAfterOptional = annotationsPackage.classId("IntentionallyRequiredParameterAfterOptional")

    val IntentionallyInconsistentParameterOrder = annotationsPackage.classId("IntentionallyInconsistentParameterOrder")

    val IntentionallyInlinedLogic = annotationsPackage.classId("IntentionallyInlinedLogic")

    val IntentionallyMangledJvmName = annotationsPackage.classId("IntentionallyMangledJvmName")

    val IntentionallyKotlinOnlyApi = annotationsPackage.classId("IntentionallyKotlinOnlyApi")

    val IntentionallyNonStaticCompanionApi = annotationsPackage.classId("IntentionallyNonStaticCompanionApi")

    val IntentionallyDefaultFacadeName = annotationsPackage.classId("IntentionallyDefaultFacadeName")

    val IntentionallyWithoutJvmOverloads = annotationsPackage.classId("IntentionallyWithoutJvmOverloads")

    val IntentionallyNonTransitiveDependency = annotationsPackage.classId("IntentionallyNonTransitiveDependency")

    // Not part of [exemptionAnnotations].
    val IntentionallyWrongDslMarkerTargetsForBackwardsCompatibility =
        annotationsPackage.classId("IntentionallyWrongDslMarkerTargetsForBackwardsCompatibility")
    val IntentionallyExposedInternalApiForBackwardsCompatibility =
        annotationsPackage.classId("IntentionallyExposedInternalApiForBackwardsCompatibility")
    val InternalAnnotationMarker = annotationsPackage.classId("InternalAnnotationMarker")

    val exemptionAnnotations: Set<ClassId> = setOf(
        IntentionallyOpen,
        IntentionallyExhaustive,
        IntentionallyUndocumented,
        IntentionallyFunctionTypeAlias,
        IntentionallyDataClass,
        IntentionallyWithoutEquals,
        IntentionallyWithoutEqualsHashCodeOrToString,
        IntentionallyWithoutHashCode,
        IntentionallyWithoutToString,
        IntentionallyMutableCollection,
        IntentionallyPairOrTriple,
        IntentionallyBooleanParameter,
        IntentionallyNullableBoolean,
        IntentionallyRequiredParameterAfterOptional,
        IntentionallyInconsistentParameterOrder,
        IntentionallyInlinedLogic,
        IntentionallyMangledJvmName,
        IntentionallyKotlinOnlyApi,
        IntentionallyNonStaticCompanionApi,
        IntentionallyDefaultFacadeName,
        IntentionallyWithoutJvmOverloads,
        IntentionallyNonTransitiveDependency,
    )

    private fun FqName.classId(simpleName: String): ClassId =
        ClassId(this, Name.identifier(simpleName))
}
