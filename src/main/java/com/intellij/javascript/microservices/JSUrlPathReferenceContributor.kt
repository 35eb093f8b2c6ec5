/*
 * Attaches URL path references to string expressions in JavaScript HTTP client code. It covers
 * arguments of fetch, axios and method-named calls such as get or post, axios baseURL settings,
 * Request arguments, url properties, literals passed to parameters named like url, and html
 * templates. Every pattern except the html one saves the whole URL expression under
 * FULL_URL_EXPRESSION and shares one JSUrlPathReferenceProvider, which builds references for that
 * whole expression through the injector and keeps the ones on the matched element. The injector's
 * root context comes from detectSchemeAndMethod, so a URL inside axios.post(...) is tied to POST.
 */
package com.intellij.javascript.microservices

import com.intellij.lang.javascript.patterns.JSElementPattern
import com.intellij.lang.javascript.patterns.JSPatterns
import com.intellij.lang.javascript.patterns.JSReferenceExpressionPattern
import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression
import com.intellij.microservices.url.UrlConstants
import com.intellij.microservices.url.references.UrlPathContext
import com.intellij.microservices.url.references.UrlPathReferenceInjector
import com.intellij.patterns.PatternCondition
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceRegistrar
import com.intellij.psi.util.StringEntry
import com.intellij.util.ProcessingContext

class JSUrlPathReferenceContributor : PsiReferenceContributor() {
  /**
   * Plus on a list and a string appends one element, so this is every HTTP scheme plus a bare
   * "://" entry; these are the accepted starts of an absolute URL.
   */
  private val JS_HTTP_SCHEMES: List<String> = UrlConstants.HTTP_SCHEMES + "://"

  /**
   * When detectSchemeAndMethod finds neither a scheme nor a method, the context allows all HTTP
   * schemes and no method.
   */
  private val injector = UrlPathReferenceInjector.forPartialStringFrom(jsPksParser) { host: JSExpression ->
    toPartiallyKnownString(host)
  }.withDefaultRootContextProviderFactory { expression: JSExpression ->
    val (schemes, method) = detectSchemeAndMethod(expression) ?: (UrlConstants.HTTP_SCHEMES to null)
    UrlPathContext.supportingSchemes(schemes, method)
  }

  override fun registerReferenceProviders(registrar: PsiReferenceRegistrar) {
    val httpReferenceProvider = JSUrlPathReferenceProvider(injector)

    // Reference names are matched as written in the source, so the method list is lowercased:
    // axios.get matches.
    val httpMethodNames = UrlConstants.HTTP_METHODS.map { it.lowercase() }.toTypedArray()

    // Three alternatives are registered. The first is the first argument of fetch or axios, or of
    // a method-named call on a name starting with axios or $, or on a client made by axios.create
    // with a usable baseURL. The second is the first argument of any other method-named call, but
    // only when it looks like a URL. The third is a literal passed to a url-named parameter.
    registrar.registerReferenceProvider(
      JSPatterns.jsExpression().andOr(
        JSPatterns.jsExpression().inside(false,
                                         JSPatterns.jsArgument(
                                           JSPatterns.jsReferenceExpression().andOr(
                                             JSPatterns.jsReferenceExpression().withReferenceNames(*httpMethodNames).andOr(
                                               httpRequestWithContext("axios.create", "baseURL", JS_HTTP_SCHEMES),
                                               JSPatterns.jsReferenceExpression().withNameStartingWith("axios"),
                                               JSPatterns.jsReferenceExpression().withNameStartingWith("$"),
                                             ),
                                             JSPatterns.jsReferenceExpression().withQualifiedName("fetch"),
                                             JSPatterns.jsReferenceExpression().withQualifiedName("axios")
                                           ),
                                           0).save(JSUrlPathReferenceProvider.FULL_URL_EXPRESSION),
                                         limitPattern),
        JSPatterns.jsExpression().inside(false,
                                         JSPatterns.jsArgument(JSPatterns.jsReferenceExpression().withReferenceNames(*httpMethodNames), 0)
                                           .save(JSUrlPathReferenceProvider.FULL_URL_EXPRESSION),
                                         limitPattern)
          .with(object : PatternCondition<JSExpression>("contains slash") {
            // Filters out plain calls like map.get(key): a known part must start with '/', or the
            // first known part must start with a scheme. "/users/" + id passes; key + "s" fails,
            // since "s" has neither.
            override fun accepts(t: JSExpression, context: ProcessingContext?): Boolean {
              val fullUrl = context?.get(JSUrlPathReferenceProvider.FULL_URL_EXPRESSION) ?: t
              // A bare variable or call is one unknown segment, for which toPartiallyKnownString
              // gives null, so it is rejected.
              val str = toPartiallyKnownString(fullUrl) ?: return false
              val known = str.segments.asSequence().filterIsInstance<StringEntry.Known>().map { it.value }
              if (known.any { it.startsWith('/') }) return true
              val start = known.firstOrNull() ?: return false
              return JS_HTTP_SCHEMES.any { start.startsWith(it) }
            }
          }),
        JSPatterns.jsLiteralExpression().inside(false, jsArgumentForUrlParameter(), limitPattern)
          .save(JSUrlPathReferenceProvider.FULL_URL_EXPRESSION),
      ),
      httpReferenceProvider
    )

    // Reference provider for assignments of the form:
    // axios.defaults.baseURL = "/api/v1";
    registrar.registerReferenceProvider(
      JSPatterns.jsLiteralExpression().inside(
        false,
        JSPatterns.jsExpression().and(JSPatterns.asAssignedValue(
          "baseURL",
          "*", "axios", "axios.defaults"
        )),
        limitPattern,
      ).save(JSUrlPathReferenceProvider.FULL_URL_EXPRESSION), httpReferenceProvider)

    // Literals in the baseURL property of the options object passed first to axios.create or
    // axios, e.g. axios.create({ baseURL: "/api" }).
    registrar.registerReferenceProvider(
      JSPatterns
        .jsLiteralExpression()
        .inside(false, JSPatterns
          .jsProperty()
          .withName("baseURL")
          .withParent(JSObjectLiteralExpression::class.java)
          .inside(false, JSPatterns.or(
            JSPatterns.jsArgument(JSPatterns.jsReferenceExpression().withQualifiedName("axios.create"), 0),
            JSPatterns.jsArgument(JSPatterns.jsReferenceExpression().withQualifiedName("axios"), 0),
          )), limitPattern)
        .save(JSUrlPathReferenceProvider.FULL_URL_EXPRESSION),
      httpReferenceProvider
    )

    registrar.registerReferenceProvider(
      JSPatterns.jsLiteralExpression(
        JSPatterns.jsArgument(JSPatterns.jsReferenceExpression().withQualifiedName("Request"), 0),
      ).save(JSUrlPathReferenceProvider.FULL_URL_EXPRESSION),
      httpReferenceProvider
    )

    // Any literal inside the value of a property named url in any object, e.g. { url: "/api/" + id
    // }; the whole value is the saved URL.
    registrar.registerReferenceProvider(
      JSPatterns.jsLiteral().inside(false,
                                    JSPatterns.jsExpression().withParent(JSPatterns.jsProperty().withName("url")).save(
                                      JSUrlPathReferenceProvider.FULL_URL_EXPRESSION),
                                    limitPattern),
      httpReferenceProvider
    )

    // Provide references in `html` template URLs
    registrar.registerReferenceProvider(htmlUrlPathPattern, HtmlUrlPathReferenceContributor.OpenInBrowserUrlPathReferenceProvider())
  }

  /**
   * Matches a reference such as api.get when api was initialized by the named call with options
   * whose contextFieldName value starts with '/' or one of the given schemes.
   */
  private fun httpRequestWithContext(initializerCall: String,
                                     contextFieldName: String,
                                     predefinedSchemes: List<String>): JSReferenceExpressionPattern =
    JSPatterns.jsReferenceExpression().with(HttpRequestWithContextCondition(
      initializerCall, contextFieldName, this, predefinedSchemes))

  private fun jsArgumentForUrlParameter(): JSElementPattern.Capture<JSExpression> {
    return JSElementPattern.Capture(JsArgumentUrlParameterCondition(JSExpression::class.java))
  }

}
