// Stand-in for the IDE's meaningful-element lookup.
package com.intellij.lang.javascript.psi.util

import com.intellij.lang.javascript.psi.*
import com.intellij.psi.PsiElement
import java.io.File

object JSStubBasedPsiTreeUtil {
  /**
   * Ignores context, skip, stop and resolveModules, which the IDE's version honours, and returns
   * at most one element.
   */
  fun calculateMeaningfulElements(element: PsiElement, context: PsiElement?, skip: (PsiElement) -> Boolean,
                                  stop: (PsiElement) -> Boolean, resolveModules: Boolean) = listOfNotNull(meaningful(element))

  private fun meaningful(element: PsiElement?): PsiElement? {
    val initializer = (element as? JSVariable)?.initializer
    return when {
      element is JSReferenceExpression -> meaningful(element.resolve())
      initializer is JSReferenceExpression -> meaningful(initializer)
      else -> initializer?.requiredModule()?.takeIf { it.startsWith(".") }?.let { moduleExports(initializer, it) }?.let(::meaningful) ?: element
    }
  }

  private fun moduleExports(require: PsiElement, module: String): PsiElement? {
    val file = File(require.containingFile.virtualFile.parentFile, module.removeSuffix(".js") + ".js").normalize()
    return require.project.jsFiles.find { it.virtualFile.normalize() == file }?.elements?.firstNotNullOfOrNull {
      (it as? JSAssignmentExpression)?.takeIf { a -> a.lOperand?.text == "module.exports" }?.rOperand
    }
  }
}
