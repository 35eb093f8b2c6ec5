// Stand-in for the IDE's PSI core and reference registry.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.patterns.ElementPattern
import com.intellij.util.ProcessingContext
import java.io.File

interface PsiElement {
  val parent: PsiElement?
  val text: String
  val textRange: TextRange
  val containingFile: PsiFile
  val project: Project
  val originalElement: PsiElement get() = this
}

interface PsiFile : PsiElement {
  val virtualFile: File
}

interface PsiReference {
  val element: PsiElement
  val rangeInElement: TextRange
}

abstract class PsiReferenceProvider {
  abstract fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference>
}

abstract class PsiReferenceContributor {
  abstract fun registerReferenceProviders(registrar: PsiReferenceRegistrar)
}

class PsiReferenceRegistrar {
  private val providers = ArrayList<Pair<ElementPattern<*>, PsiReferenceProvider>>()

  fun registerReferenceProvider(pattern: ElementPattern<*>, provider: PsiReferenceProvider) {
    providers += pattern to provider
  }

  fun getReferences(element: PsiElement): List<PsiReference> = providers.flatMap { (pattern, provider) ->
    val context = ProcessingContext()
    if (pattern.accepts(element, context)) provider.getReferencesByElement(element, context).toList() else emptyList()
  }
}

object PsiManager {
  fun getInstance(project: Project) = this
  val modificationTracker get() = this
  /**
   * Always 0 in this stub, so nothing ever looks changed; the IDE's per-language tracker counts
   * modifications.
   */
  fun forLanguage(language: Any): Long = 0
}

/**
 * Holds the element as it is, while the IDE's pointer finds it again after the file is reparsed.
 */
class SmartPsiElementPointer<E : PsiElement>(val element: E?) {
  val containingFile: PsiFile? get() = element?.containingFile
}

object SmartPointerManager {
  fun <E : PsiElement> createPointer(element: E) = SmartPsiElementPointer(element)
}
