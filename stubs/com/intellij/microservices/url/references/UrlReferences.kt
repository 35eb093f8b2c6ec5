// Stand-in for the IDE's URL references.
package com.intellij.microservices.url.references

import com.intellij.microservices.url.*
import com.intellij.openapi.util.TextRange
import com.intellij.psi.*
import com.intellij.psi.util.*

class UrlPksParser(private val parseVariable: (String) -> UrlPath.PathSegment) {
  fun parse(string: PartiallyKnownString): UrlPath {
    val start = (string.segments.first() as? StringEntry.Known)?.value?.takeIf { "://" in it }
    val rest = start?.substringAfter("://")
    val segments = string.segments.flatMapIndexed { i, entry ->
      if (entry !is StringEntry.Known) listOf(parseVariable(entry.sourcePsi.text))
      else (if (i == 0 && rest != null) rest.substringAfter('/', "") else entry.value).split('/').filter { it.isNotEmpty() }
        .map { UrlPath.PathSegment.Exact(it) }
    }
    return UrlPath(start?.substringBefore("://")?.plus("://"), rest?.substringBefore('/'), segments)
  }
}

class UrlPathContext(val schemes: List<String>, val method: String?) {
  companion object {
    fun supportingSchemes(schemes: List<String>, method: String? = null) = UrlPathContext(schemes, method)
  }
}

class UrlPathReference(override val element: PsiElement, override val rangeInElement: TextRange, val url: UrlPath,
                       val context: UrlPathContext) : PsiReference

class UrlPathReferenceInjector<T : PsiElement>(private val parser: UrlPksParser, private val stringOf: (T) -> PartiallyKnownString?) {
  private var contextOf: (T) -> UrlPathContext = { UrlPathContext.supportingSchemes(UrlConstants.HTTP_SCHEMES) }

  fun withDefaultRootContextProviderFactory(factory: (T) -> UrlPathContext) = apply { contextOf = factory }
  fun withSchemesSupport(schemes: List<String>) = apply { contextOf = { UrlPathContext.supportingSchemes(schemes) } }

  fun buildReferences(host: T): List<UrlPathReference> {
    val string = stringOf(host) ?: return emptyList()
    val url = parser.parse(string)
    return string.segments.filterIsInstance<StringEntry.Known>().map { UrlPathReference(it.sourcePsi, it.range, url, contextOf(host)) }
  }

  companion object {
    fun <T : PsiElement> forPartialStringFrom(parser: UrlPksParser, stringOf: (T) -> PartiallyKnownString?) =
      UrlPathReferenceInjector(parser, stringOf)
  }
}
