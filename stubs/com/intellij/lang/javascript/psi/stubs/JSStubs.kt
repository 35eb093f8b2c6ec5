// Stand-in for the IDE's framework markers index.
package com.intellij.lang.javascript.psi.stubs

import com.intellij.lang.javascript.psi.JSLiteralExpression
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope

object JSFrameworkMarkersIndex {
  fun <T : PsiElement> getElements(framework: String, aClass: Class<T>, project: Project, scope: GlobalSearchScope) =
    scope.files.filter { file -> file.elements.any { it.requiredModule() == framework.lowercase() } }.flatMap { it.elements }
      .filter { it is JSLiteralExpression && it.stringValue.startsWith("/") }.filterIsInstance(aClass)
}
