// Stand-in for the IDE's PSI utilities.
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import kotlin.reflect.KClass

class PartiallyKnownString(val segments: List<StringEntry>)

sealed class StringEntry(val sourcePsi: PsiElement, val range: TextRange) {
  class Known(val value: String, sourcePsi: PsiElement, range: TextRange) : StringEntry(sourcePsi, range)
  class Unknown(sourcePsi: PsiElement, range: TextRange) : StringEntry(sourcePsi, range)
}

object CachedValueProvider {
  class Result<T>(val value: T) {
    companion object {
      fun <T> create(value: T, vararg dependencies: Any) = Result(value)
    }
  }
}

object CachedValuesManager {
  fun getManager(project: Project) = this
  /**
   * Calls the provider on every access, so nothing is cached; the IDE keeps the value until a
   * dependency changes.
   */
  fun <T> getCachedValue(holder: Any, provider: () -> CachedValueProvider.Result<T>): T = provider().value
}

@Suppress("UNCHECKED_CAST")
fun <T : PsiElement> PsiElement.parentOfTypes(vararg classes: KClass<out T>, withSelf: Boolean = false): T? =
  generateSequence(if (withSelf) this else parent) { it.parent }.firstOrNull { e -> classes.any { it.isInstance(e) } } as T?
