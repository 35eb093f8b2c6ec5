// Stand-in for the IDE's reference search.
package com.intellij.psi.search.searches

import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil
import com.intellij.psi.*
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.Query

object ReferencesSearch {
  /**
   * Finds only unqualified references, unlike the IDE, which also finds qualified ones.
   */
  fun search(element: PsiElement, scope: GlobalSearchScope): Query<PsiReference> =
    Query(scope.files.asSequence().flatMap { it.elements }.filterIsInstance<JSReferenceExpression>().filter { reference ->
      val target = reference.resolve()
      reference.qualifier == null && target != null &&
      (target == element || element in JSStubBasedPsiTreeUtil.calculateMeaningfulElements(target, null, { false }, { false }, true))
    })
}
