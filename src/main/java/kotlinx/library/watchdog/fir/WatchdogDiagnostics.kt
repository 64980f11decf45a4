/*
 * Builds the plugin's diagnostic factories and the renderers that turn them into messages. Each
 * configurable diagnostic gets two factories with the same name, one ERROR and one WARNING, so a
 * severity chosen later only selects between them. The three others get one factory, fixed at its
 * default. Every factoryN call appends a lambda to renderers, and RendererFactory's MAP replays
 * those lambdas. Since the factory properties append during object initialization, renderers is
 * declared above them and must stay there.
 */
package kotlinx.library.watchdog.fir

import kotlin.reflect.KClass
import org.jetbrains.kotlin.diagnostics.AbstractKtDiagnosticFactory
import org.jetbrains.kotlin.diagnostics.KtDiagnosticFactory1
import org.jetbrains.kotlin.diagnostics.KtDiagnosticFactory2
import org.jetbrains.kotlin.diagnostics.KtDiagnosticFactory3
import org.jetbrains.kotlin.diagnostics.KtDiagnosticFactory4
import org.jetbrains.kotlin.diagnostics.KtDiagnosticFactoryToRendererMap
import org.jetbrains.kotlin.diagnostics.KtDiagnosticRenderers.TO_STRING
import org.jetbrains.kotlin.diagnostics.KtDiagnosticsContainer
import org.jetbrains.kotlin.diagnostics.Severity
import org.jetbrains.kotlin.diagnostics.SourceElementPositioningStrategies.DEFAULT
import org.jetbrains.kotlin.diagnostics.rendering.BaseDiagnosticRendererFactory
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.psi.KtElement

// Walks KtElement's interface hierarchy level by level and picks the interface named "PsiElement".
internal val PSI_ELEMENT: KClass<*> =
    generateSequence<List<Class<*>>>(listOf(KtElement::class.java)) { level ->
        level.flatMap { it.interfaces.asList() }.takeIf { it.isNotEmpty() }
    }.flatten().first { it.simpleName == "PsiElement" }.kotlin

/**
 * The diagnostics that the watchdog checkers report, with the messages of [WatchdogDiagnosticMessages].
 * The configurable ones are reached through [WatchdogDiagnosticSeverities]; the others are reported at
 * their default severity.
 */
internal object WatchdogDiagnostics : KtDiagnosticsContainer() {
    // Each factory's renderer, put into the map when the compiler first renders a diagnostic.
    private val renderers = mutableListOf<KtDiagnosticFactoryToRendererMap.() -> Unit>()

    /**
     * Returns the same RendererFactory object that every factory is constructed with.
     */
    override fun getRendererFactory(): BaseDiagnosticRendererFactory = RendererFactory

    private object RendererFactory : BaseDiagnosticRendererFactory() {
        /**
         * Runs each stored lambda with the map as receiver, so every factory made through factory1
         * to factory4 is registered under the "Watchdog" map.
         */
        override val MAP by KtDiagnosticFactoryToRendererMap("Watchdog") { map -> renderers.forEach { map.it() } }
    }

    /**
     * The type arguments set how many arguments a checker passes when reporting, and of which
     * types; here it is one Name, rendered with TO_STRING.
     */
    val DATA_CLASS_PUBLIC_API = configurable("DATA_CLASS_PUBLIC_API") { factory1<Name>(it) }
    val BOOLEAN_PARAMETER_PUBLIC_API = configurable("BOOLEAN_PARAMETER_PUBLIC_API") { factory2<Name, Name>(it) }
    val DEFAULT_PARAMETERS_WITHOUT_JVM_OVERLOADS =
        configurable("DEFAULT_PARAMETERS_WITHOUT_JVM_OVERLOADS") { factory2<String, Name>(it) }
    val DSL_MARKER_WITHOUT_EXPLICIT_TARGETS = configurable("DSL_MARKER_WITHOUT_EXPLICIT_TARGETS") { factory1<Name>(it) }
    val DSL_MARKER_NOOP_TARGET = configurable("DSL_MARKER_NOOP_TARGET") { factory2<Name, String>(it) }
    val INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS =
        configurable("INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS") { factory4<String, String, String, String>(it) }
    val NULLABLE_BOOLEAN_PUBLIC_API = configurable("NULLABLE_BOOLEAN_PUBLIC_API") { factory2<String, Name>(it) }
    val OPEN_API_WITHOUT_SUBCLASS_OPT_IN =
        configurable("OPEN_API_WITHOUT_SUBCLASS_OPT_IN") { factory3<String, Name, String>(it) }
    val PAIR_OR_TRIPLE_PUBLIC_API = configurable("PAIR_OR_TRIPLE_PUBLIC_API") { factory4<String, Name, Name, String>(it) }
    val REQUIRED_PARAMETER_AFTER_OPTIONAL =
        configurable("REQUIRED_PARAMETER_AFTER_OPTIONAL") { factory3<Name, Name, String>(it) }
    val TOP_LEVEL_API_WITHOUT_JVM_NAME = configurable("TOP_LEVEL_API_WITHOUT_JVM_NAME") { factory2<String, String>(it) }
    val PUBLIC_TYPE_WITH_INTERNAL_API =
        configurable("PUBLIC_TYPE_WITH_INTERNAL_API") { factory4<String, Name, String, String>(it) }
    val UNDOCUMENTED_PUBLIC_API = configurable("UNDOCUMENTED_PUBLIC_API") { factory2<String, Name>(it) }

    /**
     * Not wrapped in ConfigurableWatchdogDiagnostic and not in allDiagnostics, so overrides cannot
     * change these; their severity comes from defaultOf at initialization.
     */
    val EXEMPTION_WITHOUT_EXPLANATION = factory2<Name, Name>(defaultOf("EXEMPTION_WITHOUT_EXPLANATION"))
    val PUBLIC_TYPE_FROM_NON_TRANSITIVE_DEPENDENCY =
        factory4<String, Name, String, String>(defaultOf("PUBLIC_TYPE_FROM_NON_TRANSITIVE_DEPENDENCY"))
    val REDUNDANT_EXEMPTION = factory2<Name, String>(defaultOf("REDUNDANT_EXEMPTION"))

    /** The diagnostics whose severity can be configured. */
    val allDiagnostics: List<ConfigurableWatchdogDiagnostic<*>> = listOf(
        DATA_CLASS_PUBLIC_API, BOOLEAN_PARAMETER_PUBLIC_API, DEFAULT_PARAMETERS_WITHOUT_JVM_OVERLOADS,
        DSL_MARKER_WITHOUT_EXPLICIT_TARGETS, DSL_MARKER_NOOP_TARGET, INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS,
        NULLABLE_BOOLEAN_PUBLIC_API, OPEN_API_WITHOUT_SUBCLASS_OPT_IN, PAIR_OR_TRIPLE_PUBLIC_API,
        REQUIRED_PARAMETER_AFTER_OPTIONAL, TOP_LEVEL_API_WITHOUT_JVM_NAME, PUBLIC_TYPE_WITH_INTERNAL_API,
        UNDOCUMENTED_PUBLIC_API,
    )

    /**
     * Carries a diagnostic's name and compiler Severity into the factoryN helpers.
     */
    private class Named(val name: String, val severity: Severity)

    /**
     * A default of WARNING gives Severity.WARNING; any other default gives Severity.ERROR.
     */
    private fun defaultOf(name: String): Named =
        Named(name, if (WatchdogDiagnosticMessages.defaultSeverityFor(name) == WatchdogSeverity.WARNING) Severity.WARNING else Severity.ERROR)

    /**
     * Calls create twice, once per severity, so both factories register their own renderer under
     * the same name.
     */
    private fun <F : AbstractKtDiagnosticFactory> configurable(name: String, create: (Named) -> F) =
        ConfigurableWatchdogDiagnostic(name, create(Named(name, Severity.ERROR)), create(Named(name, Severity.WARNING)))

    /**
     * Called inside the renderer lambdas, so the message is looked up by name when the map is
     * filled, not when the factory is created.
     */
    private fun message(n: Named) = WatchdogDiagnosticMessages.messageFor(n.name)

    /**
     * Uses the DEFAULT positioning strategy and PSI_ELEMENT as the element type; the appended
     * lambda registers the factory with its message and one TO_STRING per argument, four in
     * factory4.
     */
    private fun <A : Any> factory1(n: Named) =
        KtDiagnosticFactory1<A>(n.name, n.severity, DEFAULT, PSI_ELEMENT, RendererFactory)
            .also { renderers += { put(it, message(n), TO_STRING) } }

    private fun <A : Any, B : Any> factory2(n: Named) =
        KtDiagnosticFactory2<A, B>(n.name, n.severity, DEFAULT, PSI_ELEMENT, RendererFactory)
            .also { renderers += { put(it, message(n), TO_STRING, TO_STRING) } }

    private fun <A : Any, B : Any, C : Any> factory3(n: Named) =
        KtDiagnosticFactory3<A, B, C>(n.name, n.severity, DEFAULT, PSI_ELEMENT, RendererFactory)
            .also { renderers += { put(it, message(n), TO_STRING, TO_STRING, TO_STRING) } }

    private fun <A : Any, B : Any, C : Any, D : Any> factory4(n: Named) =
        KtDiagnosticFactory4<A, B, C, D>(n.name, n.severity, DEFAULT, PSI_ELEMENT, RendererFactory)
            .also { renderers += { put(it, message(n), TO_STRING, TO_STRING, TO_STRING, TO_STRING) } }
}

/**
 * A diagnostic whose severity is configured: [withSeverity] gives its factory for a severity, or null
 * for [WatchdogSeverity.NONE].
 */
public class ConfigurableWatchdogDiagnostic<out F : AbstractKtDiagnosticFactory> internal constructor(
    public val name: String,
    private val error: F,
    private val warning: F,
) {
    /** Whether the diagnostic's exemption also counts on an enclosing class, as its message says. */
    public val exemptionCoversEnclosingClass: Boolean =
        "an enclosing class" in WatchdogDiagnosticMessages.messageFor(name)

    /**
     * The when covers all three WatchdogSeverity values with no else branch, so it stops compiling
     * if a value is added without a branch here.
     */
    public fun withSeverity(severity: WatchdogSeverity): F? = when (severity) {
        WatchdogSeverity.ERROR -> error
        WatchdogSeverity.WARNING -> warning
        WatchdogSeverity.NONE -> null
    }
}
