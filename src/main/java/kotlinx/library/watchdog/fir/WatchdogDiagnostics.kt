package kotlinx.library.watchdog.fir

import kotlin.reflect.KClass
import org.jetbrains.kotlin.psi.KtElement

// Walks KtElement's interface hierarchy level by level and picks the interface named "PsiElement".
internal val PSI_ELEMENT: KClass<*> =
    generateSequence<List<Class<*>>>(listOf(KtElement::class.java)) { level ->
        level.flatMap { it.interfaces.asList() }.takeIf { it.isNotEmpty() }
    }.flatten().first { it.simpleName == "PsiElement" }.kotlin
