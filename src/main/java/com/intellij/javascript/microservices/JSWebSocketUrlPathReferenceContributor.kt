/*
 * Attaches URL path references to the expression passed first to WebSocket, restricted to
 * WebSocket schemes. It reuses the HTTP helpers: the same string conversion, the same limit
 * pattern, and JSUrlPathReferenceProvider. The full URL is saved under FULL_URL_EXPRESSION so that
 * each literal of a concatenation gets its own references.
 */
package com.intellij.javascript.microservices

import com.intellij.lang.javascript.patterns.JSPatterns
import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.microservices.url.UrlConstants
import com.intellij.microservices.url.references.UrlPathReferenceInjector
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceRegistrar

class JSWebSocketUrlPathReferenceContributor : PsiReferenceContributor() {
  /**
   * Schemes are fixed to WS_SCHEMES; no scheme or method is read from the surrounding call.
   */
  private val injector = UrlPathReferenceInjector.forPartialStringFrom(jsPksParser) { expression: JSExpression ->
    toPartiallyKnownString(expression)
  }.withSchemesSupport(UrlConstants.WS_SCHEMES)

  override fun registerReferenceProviders(registrar: PsiReferenceRegistrar) {
    registrar.registerReferenceProvider(
      JSPatterns.jsExpression().inside(false,
                                       JSPatterns.jsArgument(JSPatterns.jsReferenceExpression().withQualifiedName("WebSocket"), 0)
                                         .save(JSUrlPathReferenceProvider.FULL_URL_EXPRESSION),
                                       limitPattern),
      JSUrlPathReferenceProvider(injector),
    )
  }
}
