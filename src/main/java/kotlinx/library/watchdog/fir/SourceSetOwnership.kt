package kotlinx.library.watchdog.fir

import org.jetbrains.kotlin.fir.FirModuleData

/**
 * Decides which checks run for a module, given the source sets that are checked elsewhere and
 * those of them that are platform-checked.
 */
public class SourceSetOwnership(
    private val checkedElsewhere: Set<String>,
    private val platformChecked: Set<String>,
) {
    /**
     * "<commonMain>" becomes "commonMain"; a name lacking either bracket is left as is.
     */
    private fun getSourceSetName(module: FirModuleData): String =
        module.name.asString().removeSurrounding("<", ">")

    /**
     * * [CheckScope.ALL] — nothing is checked elsewhere, the module is not common, or its source
     *   set is not checked elsewhere;
     * * [CheckScope.PLATFORM] — the source set is checked elsewhere and is platform-checked;
     * * [CheckScope.NONE] — the source set is checked elsewhere and is not platform-checked.
     */
    internal fun scopeOf(module: FirModuleData): CheckScope =
        if (checkedElsewhere.isEmpty() || !module.isCommon) CheckScope.ALL
        else {
            val sourceSet = getSourceSetName(module)
            when {
                // Tested before platformChecked, so a source set that is only platform-checked
                // still gets ALL.
                sourceSet !in checkedElsewhere -> CheckScope.ALL
                sourceSet in platformChecked -> CheckScope.PLATFORM
                else -> CheckScope.NONE
            }
        }

    public companion object {
        /** Nothing is checked elsewhere, so every module gets [CheckScope.ALL]. */
        public val NONE: SourceSetOwnership = SourceSetOwnership(emptySet(), emptySet())
    }
}
