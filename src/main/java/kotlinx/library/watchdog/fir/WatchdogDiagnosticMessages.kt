/*
 * Holds the user-facing text of the watchdog diagnostics: one message template per diagnostic
 * name, per-diagnostic parameter values, a shared set of fallback parameter values, and the
 * default severity of each name. Callers use the name to fetch the template with messageFor and
 * the severity with defaultSeverityFor, and build any worded argument with parameterValueFor
 * before it fills a `{N}` slot. The maps are built once and only read, so the object keeps no
 * mutable state and needs no call order. Message templates write an apostrophe as two
 * (`doesn''t`), while parameter values, which parameterValueFor fills by plain text replacement,
 * write it once; keep that split when editing either map.
 */
package kotlinx.library.watchdog.fir

/**
 * The message templates of the watchdog diagnostics, their parameter values and their default
 * severities.
 */
internal object WatchdogDiagnosticMessages {
    /**
     * The diagnostics that default to `WARNING`. Every other diagnostic defaults to `ERROR`.
     */
    private val warningByDefault: Set<String> = setOf(
        "UNDOCUMENTED_PUBLIC_API",
        "REDUNDANT_EXEMPTION",
    )

    /**
     * Keyed by the diagnostic names that messageFor looks up, and that warningByDefault also uses.
     * A name missing here makes messageFor throw an IllegalStateException through checkNotNull. A
     * template may use its placeholders out of order or more than once:
     * COMPANION_API_WITHOUT_JVM_STATIC uses `{1}` before `{0}` and repeats all three, so a class
     * `A`, function `f` and companion `Companion` give `A.Companion.f(...)` and `A.f(...)`. Slots
     * such as `{1}` and `{2}` of INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS take whole multi-line
     * blocks, which parameterValueFor can build from that diagnostic's `otherTwoParameterOverload`
     * or `twoParameterPositions` values.
     */
    val messages: Map<String, String> = mapOf(
        "OPEN_API_WITHOUT_SUBCLASS_OPT_IN" to
                "Users can subclass `{1}` outside the library. {2}\n" +
                "\n" +
                "If this is intended, apply `@IntentionallyOpen` to the {0}.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/open-api-without-subclass-opt-in",
        "SUBCLASS_OPT_IN_WITHOUT_MARKERS" to
                "`@SubclassOptInRequired` on `{0}` doesn''t list any marker classes, so any external class can subclass it. Pass at least one opt-in marker class or remove the annotation.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/subclass-opt-in-without-markers",
        "EXHAUSTIVE_PUBLIC_API" to
                "Users can match the {0} `{1}` exhaustively, so adding {2} later breaks their `when` expressions. {3}\n" +
                "\n" +
                "If this is intended, apply `@IntentionallyExhaustive` to the {0}.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/exhaustive-public-api",
        "UNDOCUMENTED_PUBLIC_API" to
                "The public {0} `{1}` doesn''t have `KDoc`. Document the behavior users can rely on.\n" +
                "\n" +
                "If this is intended, apply `@IntentionallyUndocumented` to the declaration.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/undocumented-public-api",
        "FUNCTION_TYPE_ALIAS_PUBLIC_API" to
                "`{0}` is a type alias for a function type. Compiled callers bind the expanded type, so a change to the alias breaks them. Declare a `fun interface` instead.\n" +
                "\n" +
                "If this is intended, apply `@IntentionallyFunctionTypeAlias` to the type alias.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/function-type-alias-public-api",
        "DATA_CLASS_PUBLIC_API" to
                "The `data class` `{0}` exposes its constructor property list through `copy`, `componentN`, and the constructor, so adding, removing, or reordering a property breaks users. Declare a regular class, and implement `equals`, `hashCode`, and `toString` or generate them with Poko (https://github.com/drewhamilton/Poko).\n" +
                "\n" +
                "If this is intended, apply `@IntentionallyDataClass` to the class.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/data-class-public-api",
        "STATEFUL_CLASS_WITHOUT_EQUALS" to
                "The class `{0}` has a property with a backing field but neither declares nor inherits an `equals` implementation. Comparisons use object identity. Override `equals` and `hashCode` together. {1} In IntelliJ IDEA, press `{2}` or choose `Code | Generate`.\n" +
                "\n" +
                "If this is intended, apply `@IntentionallyWithoutEquals` or `@IntentionallyWithoutEqualsHashCodeOrToString` to the class.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/stateful-class-without-equals-hashcode-to-string",
        "STATEFUL_CLASS_WITHOUT_HASH_CODE" to
                "The class `{0}` has a property with a backing field but neither declares nor inherits a `hashCode` implementation. Hash-based collections use object identity. Override `equals` and `hashCode` together. {1} In IntelliJ IDEA, press `{2}` or choose `Code | Generate`.\n" +
                "\n" +
                "If this is intended, apply `@IntentionallyWithoutHashCode` or `@IntentionallyWithoutEqualsHashCodeOrToString` to the class.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/stateful-class-without-equals-hashcode-to-string",
        "STATEFUL_CLASS_WITHOUT_TO_STRING" to
                "The class `{0}` has a property with a backing field but neither declares nor inherits a `toString` implementation. Instances print as a class name and a hash code. Override `toString` to print the state. {1} In IntelliJ IDEA, press `{2}` or choose `Code | Generate`.\n" +
                "\n" +
                "If this is intended, apply `@IntentionallyWithoutToString` or `@IntentionallyWithoutEqualsHashCodeOrToString` to the class.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/stateful-class-without-equals-hashcode-to-string",
        "MUTABLE_COLLECTION_PUBLIC_API" to
                "The {0} `{1}` exposes the mutable collection type `{2}`. {3}\n" +
                "\n" +
                "If this is intended, apply `@IntentionallyMutableCollection` to the declaration, parameter, or type usage.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/mutable-collection-public-api",
        "PAIR_OR_TRIPLE_PUBLIC_API" to
                "The {0} `{1}` exposes the tuple type `{2}`, whose components {3} don''t have any domain meaning. Declare a small class with named properties instead.\n" +
                "\n" +
                "If this is intended, apply `@IntentionallyPairOrTriple` to the declaration, parameter, or type usage.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/pair-or-triple-public-api",
        "REQUIRED_PARAMETER_AFTER_OPTIONAL" to
                "The parameter `{0}` of `{1}` is required but declared after an optional parameter. Move it in front of the optional parameters.\n" +
                "\n" +
                "If this is intended, apply `@IntentionallyRequiredParameterAfterOptional` to the {2}.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/required-parameter-after-optional",
        "INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS" to
                "Shared parameters have different positions in these overloads:\n" +
                "\n" +
                "    This overload:  {0}\n" +
                "{1}\n" +
                "\n" +
                "Shared parameters with different positions:\n" +
                "\n" +
                "{2}\n" +
                "\n" +
                "Use the same positions for shared parameters, and put extra parameters after them. A trailing lambda parameter can stay last.\n" +
                "\n" +
                "If this is intended, apply `@IntentionallyInconsistentParameterOrder` to the {3}.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/inconsistent-parameter-order-in-overloads",
        "BOOLEAN_PARAMETER_PUBLIC_API" to
                "The function `{0}` takes the `Boolean` parameter `{1}`, and a bare `true` or `false` at the call site is ambiguous. Declare a named function for each mode, or replace the parameter with an `enum class`.\n" +
                "\n" +
                "If this is intended, apply `@IntentionallyBooleanParameter` to the function or Boolean parameter.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/boolean-parameter-public-api",
        "NULLABLE_BOOLEAN_PUBLIC_API" to
                "The {0} `{1}` exposes a nullable `Boolean`, which has three states but names only two. Replace it with an `enum class` that names all three states, or remove the third state.\n" +
                "\n" +
                "If this is intended, apply `@IntentionallyNullableBoolean` to the declaration, parameter, or type usage.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/nullable-boolean-public-api",
        "INLINE_FUNCTION_WITH_LOGIC" to
                "The {0} `{1}` has logic beyond a thin wrapper, and the compiler copies an `inline` body into every user binary. Move the logic into a function without `inline` (`@PublishedApi internal` keeps it out of the public API) and delegate to it.\n" +
                "\n" +
                "If this is intended, apply `@IntentionallyInlinedLogic` to the declaration.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/inline-function-with-logic",
        "MANGLED_JVM_NAME_PUBLIC_API" to
                "The {0} `{1}` has the `value class` `{2}` in its signature. {3}\n" +
                "\n" +
                "If this is intended, apply `@IntentionallyMangledJvmName` to the declaration or an enclosing class.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/java-interop/mangled-jvm-name-public-api",
        "KOTLIN_ONLY_API_WITHOUT_JVM_SYNTHETIC" to
                "The function `{0}` {1}. Hide it from Java with `@JvmSynthetic`, and add an alternative that Java can call.\n" +
                "\n" +
                "If this is intended, apply `@IntentionallyKotlinOnlyApi` to the function or an enclosing class.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/java-interop/kotlin-only-api-without-jvm-synthetic",
        "COMPANION_API_WITHOUT_JVM_STATIC" to
                "The `companion object` function `{1}` compiles to an instance method of the nested `{2}` class, so Java callers write `{0}.{2}.{1}(...)`. Mark it with `@JvmStatic` to add a static `{0}.{1}(...)` entry point, or hide it from Java with `@JvmSynthetic`.\n" +
                "\n" +
                "If this is intended, apply `@IntentionallyNonStaticCompanionApi` to the function or an enclosing class.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/java-interop/companion-api-without-jvm-static",
        "COMPANION_PROPERTY_WITHOUT_STATIC_ACCESS" to
                "The `companion object` property `{1}` has its {2} on the nested companion class, so Java callers write `{0}`. {3}\n" +
                "\n" +
                "If this is intended, apply `@IntentionallyNonStaticCompanionApi` to the property or an enclosing class.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/java-interop/companion-property-without-static-access",
        "TOP_LEVEL_API_WITHOUT_JVM_NAME" to
                "The facade class `{0}` holds this file''s Java-visible top-level {1}. Its name comes from the file name, so a file rename breaks Java callers. Set the facade name with `@file:JvmName`.\n" +
                "\n" +
                "If this is intended, apply `@file:IntentionallyDefaultFacadeName` to the file.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/java-interop/top-level-api-without-jvm-name",
        "DEFAULT_PARAMETERS_WITHOUT_JVM_OVERLOADS" to
                "The {0} `{1}` declares default parameter values, but Java callers have to pass every argument. Mark the {0} with `@JvmOverloads`.\n" +
                "\n" +
                "If this is intended, apply `@IntentionallyWithoutJvmOverloads` to the {0}.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/java-interop/default-parameters-without-jvm-overloads",
        "PUBLIC_TYPE_WITH_INTERNAL_API" to
                "The {0} `{1}` publicly exposes `{2}`, but {3}\n" +
                "\n" +
                "If this is intended, apply `@IntentionallyExposedInternalApiForBackwardsCompatibility` to the declaration, a parameter, or a type usage.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/special/public-type-with-internal-api",
        "PUBLIC_TYPE_FROM_NON_TRANSITIVE_DEPENDENCY" to
                "The {0} `{1}` publicly exposes `{2}`, but the dependency with that type isn''t published transitively to consumers. Declare the dependency with `api` instead. If the environment that loads the library includes the dependency, declare it on the `apiWatchdogExemptNonTransitive` configuration too:\n" +
                "\n" +
                "{3}\n" +
                "\n" +
                "If this is intended, apply `@IntentionallyNonTransitiveDependency` to the declaration, an enclosing class, a parameter, or a type usage.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/special/public-type-from-non-transitive-dependency",
        "EXEMPTION_WITHOUT_EXPLANATION" to
                "The `@{0}` exemption has the generic reason `{1}` and an empty `description`. Pass one of the reasons `FOR_BACKWARDS_COMPATIBILITY`, `API_DESIGN`, or `FOR_DEPRECATION`, or explain the exemption in the `description`.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/special/exemption-without-explanation",
        "REDUNDANT_EXEMPTION" to
                "The `@{0}` exemption is redundant. No check reports on this {1} without it. Remove the annotation.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/special/redundant-exemption",
        "DSL_MARKER_NOOP_TARGET" to
                "The DSL marker `{0}` declares the `{1}` annotation target. A DSL marker has an effect only on `CLASS`, `ANNOTATION_CLASS`, `TYPE`, and `TYPEALIAS`. Remove `{1}` from `@Target`.\n" +
                "\n" +
                "If this is intended, apply `@IntentionallyWrongDslMarkerTargetsForBackwardsCompatibility` to the DSL marker.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/special/dsl-marker-noop-target",
        "DSL_MARKER_WITHOUT_EXPLICIT_TARGETS" to
                "The DSL marker `{0}` doesn''t declare a `@Target`. The default targets lack `TYPE` and `TYPEALIAS` and include targets a DSL marker doesn''t have any effect on. Declare `@Target(AnnotationTarget.CLASS, AnnotationTarget.ANNOTATION_CLASS, AnnotationTarget.TYPE, AnnotationTarget.TYPEALIAS)` or a subset of it.\n" +
                "\n" +
                "If this is intended, apply `@IntentionallyWrongDslMarkerTargetsForBackwardsCompatibility` to the DSL marker.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/special/dsl-marker-without-explicit-targets",
        "DSL_MARKER_NOOP_TYPE_POSITION" to
                "The DSL marker `{0}` doesn''t have any effect on this {1}. It works only on the type of an implicit value: a receiver, a context parameter, or a function type with one. Move the marker to the class or to a receiver type, or remove it.\n" +
                "\n" +
                "See more: https://kotlin.github.io/Library-API-Watchdog/checks/special/dsl-marker-noop-type-position",
    )

    /**
     * Parameter values per diagnostic. `{N}` in a value template takes the N-th parameter.
     */
    private val parameterValues: Map<String, Map<String, String>> = mapOf(
        "OPEN_API_WITHOUT_SUBCLASS_OPT_IN" to mapOf(
            "classFix" to "Apply `@SubclassOptInRequired`, or make every constructor `internal` or `private`.",
            "interfaceFix" to "Apply `@SubclassOptInRequired`.",
            "funInterfaceFix" to "A lambda implements a `fun interface`, so `@SubclassOptInRequired` doesn't apply to it.",
            "typeAliasFix" to "The `actual typealias` expands to an open class or interface of another module. `@SubclassOptInRequired` doesn't apply to a type alias, so declare an `actual` class or interface instead.",
            "typeAliasToJavaFix" to "The `actual typealias` expands to an open Java class or interface of this module. Apply `@SubclassOptInRequired` to the Java declaration.",
        ),
        "EXHAUSTIVE_PUBLIC_API" to mapOf(
            "entry" to "an entry",
            "subtype" to "a subtype",
            "enumFix" to "Replace the enum with a regular class and named instances.",
            "sealedFix" to "Replace the sealed hierarchy with an open class or interface marked with `@SubclassOptInRequired`.",
        ),
        "STATEFUL_CLASS_WITHOUT_EQUALS" to mapOf(
            "generationHint" to "Use Poko (https://kotlin.github.io/Library-API-Watchdog/checks/stateful-class-without-equals-hashcode-to-string#poko) to generate `equals`, `hashCode`, and `toString` together.",
            "ideaGenerateShortcut" to "Alt+Insert",
            "ideaGenerateShortcutMac" to "⌘N",
        ),
        "STATEFUL_CLASS_WITHOUT_HASH_CODE" to mapOf(
            "generationHint" to "Use Poko (https://kotlin.github.io/Library-API-Watchdog/checks/stateful-class-without-equals-hashcode-to-string#poko) to generate `equals`, `hashCode`, and `toString` together.",
            "ideaGenerateShortcut" to "Alt+Insert",
            "ideaGenerateShortcutMac" to "⌘N",
        ),
        "STATEFUL_CLASS_WITHOUT_TO_STRING" to mapOf(
            "generationHint" to "Use Poko (https://kotlin.github.io/Library-API-Watchdog/checks/stateful-class-without-equals-hashcode-to-string#poko) to generate `equals`, `hashCode`, and `toString` together.",
            "ideaGenerateShortcut" to "Alt+Insert",
            "ideaGenerateShortcutMac" to "⌘N",
        ),
        "MUTABLE_COLLECTION_PUBLIC_API" to mapOf(
            "returnTypeFix" to "Expose a read-only type, and return a defensive copy where needed. Arrays count as mutable collections too.",
            "parameterFix" to "Accept a read-only type, and copy it before you mutate it. Arrays count as mutable collections too.",
            "typeParameterFix" to "Constrain the type parameter to a read-only collection type.",
        ),
        "PAIR_OR_TRIPLE_PUBLIC_API" to mapOf(
            "pairComponents" to "`first` and `second`",
            "tripleComponents" to "`first`, `second`, and `third`",
        ),
        "INCONSISTENT_PARAMETER_ORDER_IN_OVERLOADS" to mapOf(
            "numberedOverload" to "Overload {0}",
            "overloadSignature" to "    {0}{1}",
            "absentParameter" to "absent",
            "trailingLambdaPosition" to "last",
            "positionTableHeader" to "Parameter | This overload | Other overload",
            "parameterPosition" to "    Parameter | This overload | Other overload\n    {0} | {1} | {2}",
            "twoParameterOverload" to "{0}({1}, {2})",
            "threeParameterOverload" to "{0}({1}, {2}, {3})",
            "otherTwoParameterOverload" to "    Other overload: {0}({1}, {2})",
            "otherThreeParameterOverload" to "    Other overload: {0}({1}, {2}, {3})",
            "twoParameterPositions" to "    Parameter | This overload | Other overload\n    {0} | {1} | {2}\n    {3} | {4} | {5}",
        ),
        "INLINE_FUNCTION_WITH_LOGIC" to mapOf(
            "inlineFunction" to "inline function",
            "inlineGetter" to "inline getter",
            "inlineSetter" to "inline setter",
        ),
        "MANGLED_JVM_NAME_PUBLIC_API" to mapOf(
            "functionFix" to "The compiler mangles the JVM method name, so Java can't call it. Rename it with `@JvmName`, or add a boxed variant with `@JvmExposeBoxed`.",
            "nonFinalFunctionFix" to "The compiler mangles the JVM method name, so Java can't call it. An open or abstract function supports neither `@JvmName` nor `@JvmExposeBoxed`. If Java needs access, remove the value class from the signature.",
            "propertyGetterFix" to "The compiler mangles the JVM name of the getter, so Java can't call it. Rename it with `@get:JvmName`, or add a boxed variant with `@JvmExposeBoxed`.",
            "propertySetterFix" to "The compiler mangles the JVM name of the setter, so Java can't call it. Rename it with `@set:JvmName`, or add a boxed variant with `@JvmExposeBoxed`.",
            "propertyGetterAndSetterFix" to "The compiler mangles the JVM names of both accessors, so Java can't call them. Rename them with `@get:JvmName` and `@set:JvmName`, or add boxed variants with `@JvmExposeBoxed`.",
            "nonFinalPropertyGetterFix" to "The compiler mangles the JVM name of the getter, so Java can't call it. An open or abstract property supports neither `@get:JvmName` nor `@JvmExposeBoxed`. If Java needs access, remove the value class from the signature.",
            "nonFinalPropertySetterFix" to "The compiler mangles the JVM name of the setter, so Java can't call it. An open or abstract property supports neither `@set:JvmName` nor `@JvmExposeBoxed`. If Java needs access, remove the value class from the signature.",
            "nonFinalPropertyGetterAndSetterFix" to "The compiler mangles the JVM names of both accessors, so Java can't call them. An open or abstract property supports neither accessor `@JvmName` nor `@JvmExposeBoxed`. If Java needs access, remove the value class from the signature.",
            "constructorFix" to "The compiler hides the constructor behind a synthetic one, so Java can't call it. Add a boxed constructor with `@JvmExposeBoxed`.",
        ),
        "KOTLIN_ONLY_API_WITHOUT_JVM_SYNTHETIC" to mapOf(
            "suspend" to "is a `suspend` function, which Java sees with an extra `Continuation` parameter",
            "reified" to "declares a `reified` type parameter, so a call from Java fails at runtime",
            "suspendFunctionType" to "takes a `suspend` function type in the parameter `{0}`, which Java sees with an extra `Continuation` parameter",
            "extensionFunctionType" to "takes a function type with receiver in the parameter `{0}`, which a Java lambda gets as an explicit first argument",
            "contextFunctionType" to "takes a function type with context parameters in the parameter `{0}`, which a Java lambda gets as explicit leading arguments",
            "unitFunctionType" to "takes a `Unit`-returning function type in the parameter `{0}`, so a Java lambda has to return `Unit.INSTANCE`",
        ),
        "COMPANION_PROPERTY_WITHOUT_STATIC_ACCESS" to mapOf(
            "getterFix" to "Mark the property with `@JvmStatic` to add a static getter on `{0}`. To change only the getter, use `@get:JvmStatic`, or hide it with `@get:JvmSynthetic`.",
            "setterFix" to "Mark the property with `@JvmStatic` to add a static setter on `{0}`. To change only the setter, use `@set:JvmStatic`, or hide it with `@set:JvmSynthetic`.",
            "getterAndSetterFix" to "Mark the property with `@JvmStatic` to add static accessors on `{0}`. To change one accessor, use `@get:JvmStatic` or `@set:JvmStatic`, or hide it with `@get:JvmSynthetic` or `@set:JvmSynthetic`.",
            "getter" to "getter",
            "setter" to "setter",
            "getterAndSetter" to "getter and setter",
        ),
        "TOP_LEVEL_API_WITHOUT_JVM_NAME" to mapOf(
            "functions" to "functions",
            "properties" to "properties",
            "functionsAndProperties" to "functions and properties",
        ),
        "PUBLIC_TYPE_WITH_INTERNAL_API" to mapOf(
            "markedInternal" to "that type is marked as internal API with `@{0}`. Remove the internal type from the public signature, or mark the exposing declaration with an internal API annotation too.",
            "excludedByName" to "the API filter rule `{0}` excludes that type from the API checks. Remove the type from the public signature, or exclude the exposing declaration too.",
        ),
        "PUBLIC_TYPE_FROM_NON_TRANSITIVE_DEPENDENCY" to mapOf(
            "exemptDeclaration" to "    dependencies {\n        {0}({1})\n        apiWatchdogExemptNonTransitive({1})\n    }",
        ),
        "REDUNDANT_EXEMPTION" to mapOf(
            "declaration" to "declaration",
            "typeUsage" to "type usage",
            "file" to "file",
            "classAndMembers" to "class and its members",
        ),
        "DSL_MARKER_NOOP_TYPE_POSITION" to mapOf(
            "parameterType" to "parameter type",
            "propertyType" to "property type",
            "variableType" to "variable type",
            "returnType" to "return type",
        ),
    )

    /**
     * Parameter values shared by all diagnostics, used when a diagnostic has no own value of that name.
     */
    private val sharedParameterValues: Map<String, String> = mapOf(
        "class" to "class",
        "interface" to "interface",
        "object" to "object",
        "enumClass" to "enum class",
        "annotationClass" to "annotation class",
        "typeAlias" to "type alias",
        "function" to "function",
        "property" to "property",
        "constructor" to "constructor",
        "parameter" to "parameter",
        "typeParameter" to "type parameter",
        "functionReceiver" to "function receiver",
        "propertyReceiver" to "property receiver",
        "supertypeOf" to "supertype of",
    )

    /** The default severity of [name]. */
    fun defaultSeverityFor(name: String): WatchdogSeverity =
        if (name in warningByDefault) WatchdogSeverity.WARNING else WatchdogSeverity.ERROR

    /** The `{N}`-placeholder template of [name]. */
    fun messageFor(name: String): String =
        checkNotNull(messages[name]) { "No message for the diagnostic '$name' in diagnostics.json" }

    /**
     * The parameter value [value] of the diagnostic [diagnostic], with every `{N}` in it replaced by
     * the N-th of [parameters].
     */
    fun parameterValueFor(diagnostic: String, value: String, vararg parameters: String): String {
        // The diagnostic's own map is searched first, and the shared map only when that returns
        // null. So a diagnostic-level value of the same name would override the shared one. For
        // example, ("REDUNDANT_EXEMPTION", "class") finds the REDUNDANT_EXEMPTION map, but that
        // map has no "class", so the lookup falls through to the shared "class". A diagnostic with
        // no map of its own, such as UNDOCUMENTED_PUBLIC_API, goes straight to the shared values.
        // If neither map has the name, error throws an IllegalStateException instead of returning
        // a placeholder.
        val template = parameterValues[diagnostic]?.get(value) ?: sharedParameterValues[value]
            ?: error("No parameter value '$value' for diagnostic '$diagnostic' in diagnostics.json")
        // Fills the template one index at a time, starting from the raw template. String.replace
        // substitutes every occurrence of each placeholder, so with parameters ("implementation",
        // "lib") the `exemptDeclaration` value yields both `implementation(lib)` and
        // `apiWatchdogExemptNonTransitive(lib)`. The literal braces of `dependencies {` are
        // untouched because they are not `{N}`. With no parameters the template comes back
        // unchanged. A `{N}` without a matching parameter stays in the text, and extra parameters
        // are ignored. For example, "numberedOverload" with "2" gives "Overload 2".
        return parameters.foldIndexed(template) { index, result, parameter ->
            result.replace("{$index}", parameter)
        }
    }
}
