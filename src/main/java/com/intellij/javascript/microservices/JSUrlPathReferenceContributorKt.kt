/*
 * Provides the shared helpers behind the JavaScript URL contributors. It turns string expressions
 * into partially known strings and guesses scheme and HTTP method from the surrounding call or
 * options object. It also defines the pattern that bounds how far ancestors are searched, plus the
 * providers and conditions the contributors register. JSUrlPathReferenceProvider reads the full
 * URL expression saved under FULL_URL_EXPRESSION, asks the injector for references over all of it,
 * and returns those on the current element. The html provider works without the injector, scanning
 * template text for href and src attributes.
 */
package com.intellij.javascript.microservices

import com.intellij.lang.javascript.patterns.JSElementPattern
import com.intellij.lang.javascript.patterns.JSPatterns
import com.intellij.lang.javascript.psi.JSAssignmentExpression
import com.intellij.lang.javascript.psi.JSBinaryExpression
import com.intellij.lang.javascript.psi.JSCallExpression
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.JSLiteralExpression
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.JSVariable
import com.intellij.microservices.url.UrlConstants
import com.intellij.microservices.url.UrlPath
import com.intellij.microservices.url.references.UrlPathContext
import com.intellij.microservices.url.references.UrlPathReference
import com.intellij.microservices.url.references.UrlPathReferenceInjector
import com.intellij.microservices.url.references.UrlPksParser
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.patterns.ElementPattern
import com.intellij.patterns.InitialPatternCondition
import com.intellij.patterns.PatternCondition
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.util.PartiallyKnownString
import com.intellij.psi.util.StringEntry
import com.intellij.psi.util.parentOfTypes
import com.intellij.util.ProcessingContext

/**
 * Each variable the parser finds becomes an exact path segment built from the string it passes.
 */
internal val jsPksParser = UrlPksParser(parseVariable = { UrlPath.PathSegment.Exact(it) })

/**
 * Stop condition for inside(false, pattern, limitPattern): the climb through ancestors ends at a
 * call, an object literal, an assignment, or anything that is neither a property nor an
 * expression. So a literal only counts for the nearest call or property holding it.
 */
internal val limitPattern: ElementPattern<JSElement> =
  JSPatterns.or(
    JSPatterns.jsCallExpression(),
    JSElementPattern.Capture(JSObjectLiteralExpression::class.java),
    JSElementPattern.Capture(JSAssignmentExpression::class.java),
    JSPatterns.not(JSPatterns.or(JSPatterns.jsProperty(), JSPatterns.jsExpression())))

internal val htmlUrlPathPattern: ElementPattern<JSExpression> =
  JSPatterns.jsArgument(JSPatterns.jsReferenceExpression().withQualifiedName("html"), 0)

/** A string literal, or a `+` concatenation whose non-string operands are unknown; else null. */
internal fun toPartiallyKnownString(expression: JSExpression): PartiallyKnownString? {
  // Recursion flattens a + chain left to right. A literal gives its value with a range skipping
  // the two quotes; any other operand gives one unknown segment over its whole text. For example,
  // "/api/" + id gives Known("/api/") at 1..6 and Unknown at 0..2.
  fun entries(element: JSElement): List<StringEntry> = when {
    element is JSLiteralExpression -> listOf(StringEntry.Known(element.stringValue, element, TextRange(1, element.text.length - 1)))
    element is JSBinaryExpression && element.operationSign == "+" -> listOfNotNull(element.lOperand, element.rOperand).flatMap(::entries)
    else -> listOf(StringEntry.Unknown(element, TextRange(0, element.text.length)))
  }
  // A lone unknown segment means no string at all, such as a bare variable, so null is returned. A
  // + of two variables still gives two unknown segments and is kept.
  return PartiallyKnownString(entries(expression)).takeIf { it.segments.singleOrNull() !is StringEntry.Unknown }
}

/**
 * Returns the first segment only if it is known: "/a" + x gives "/a", while x + "/a" gives null.
 */
private fun knownStart(expression: JSExpression?): String? =
  (expression?.let(::toPartiallyKnownString)?.segments?.firstOrNull() as? StringEntry.Known)?.value

/**
 * The method is the enclosing call's name, or a `method` or `type` property of its options or of the URL's object; the
 * scheme is the one that the URL starts with. Null when neither is found.
 */
internal fun detectSchemeAndMethod(expression: JSExpression): Pair<List<String>, String?>? {
  val call = expression.parentOfTypes(JSCallExpression::class)
  // The callee name is tried first, so axios.post gives POST. Otherwise the first object-literal
  // argument of that call is checked, then the URL's grandparent, which is the object when the URL
  // is a property value, as in { url: "/x", method: "put" }. Within one object, method wins over
  // type, and the value is uppercased.
  val method = (call?.methodExpression as? JSReferenceExpression)?.referenceName?.uppercase()?.takeIf { it in UrlConstants.HTTP_METHODS }
               ?: (call?.arguments.orEmpty() + listOfNotNull(expression.parent?.parent)).filterIsInstance<JSObjectLiteralExpression>()
                 .firstNotNullOfOrNull { options ->
                   listOf("method", "type").firstNotNullOfOrNull { (options.findProperty(it)?.value as? JSLiteralExpression)?.stringValue }
                 }?.uppercase()
  val start = knownStart(expression)
  val scheme = UrlConstants.HTTP_SCHEMES.find { start?.startsWith(it) == true }
  if (scheme == null && method == null) return null
  // A found scheme narrows the list to that one; otherwise all HTTP schemes stay. For example,
  // axios.get("/users") gives all HTTP schemes with GET.
  return (scheme?.let(::listOf) ?: UrlConstants.HTTP_SCHEMES) to method
}

/** The references of the saved full URL that lie on the element, so each literal of a concatenation gets its own. */
class JSUrlPathReferenceProvider(private val injector: UrlPathReferenceInjector<JSExpression>) : PsiReferenceProvider() {
  /**
   * Each literal of a saved URL such as "/api/" + "users" triggers its own call. The whole URL is
   * injected every time, and the filter keeps only the references whose element is this literal.
   * Without a saved URL the element itself is used; a non-expression gets none.
   */
  override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
    val fullUrl = context.get(FULL_URL_EXPRESSION) ?: element as? JSExpression ?: return emptyArray()
    return injector.buildReferences(fullUrl).filter { it.element == element }.toTypedArray()
  }

  companion object {
    /**
     * Written by the patterns' save(...) calls, and read here and by the slash check in
     * JSUrlPathReferenceContributor.
     */
    val FULL_URL_EXPRESSION: Key<JSExpression> = Key.create("FULL_URL_EXPRESSION")
  }
}

/** Accepts `c.get` where `c` is initialized by `initializerCall({...})` with a URL as `contextFieldName`. */
internal class HttpRequestWithContextCondition(private val initializerCall: String,
                                               private val contextFieldName: String,
                                               contributor: JSUrlPathReferenceContributor,
                                               private val predefinedSchemes: List<String>)
  : PatternCondition<JSReferenceExpression>("httpRequestWithContext") {
  /**
   * Example: const api = axios.create({ baseURL: "/api" }); api.get(...). Here api resolves to a
   * variable initialized by that call, and its callee text equals "axios.create" exactly. The
   * known start "/api" begins with '/'. Because the callee is compared as text, an alias does not
   * match.
   */
  override fun accepts(t: JSReferenceExpression, context: ProcessingContext?): Boolean {
    val call = ((t.qualifier as? JSReferenceExpression)?.resolve() as? JSVariable)?.initializer as? JSCallExpression ?: return false
    if (call.methodExpression?.text != initializerCall) return false
    val options = call.arguments.firstOrNull() as? JSObjectLiteralExpression
    val start = knownStart(options?.findProperty(contextFieldName)?.value as? JSExpression) ?: return false
    return start.startsWith('/') || predefinedSchemes.any { start.startsWith(it) }
  }
}

/**
 * Matches a direct argument of a call whose callee resolves to a function with "url" (any case) in
 * the parameter name at that position, e.g. load("/x") for function load(apiUrl). An index of -1,
 * or a position past the last parameter, makes getOrNull return null, which rejects the argument.
 */
internal class JsArgumentUrlParameterCondition(aClass: Class<JSExpression>) : InitialPatternCondition<JSExpression>(aClass) {
  override fun accepts(o: Any?, context: ProcessingContext?): Boolean {
    val call = (o as? PsiElement)?.parent as? JSCallExpression
    if (!super.accepts(o, context) || call == null) return false
    val function = (call.methodExpression as? JSReferenceExpression)?.resolve() as? JSFunction
    return function?.parameterNames?.getOrNull(call.arguments.indexOf(o))?.contains("url", ignoreCase = true) == true
  }
}

internal class HtmlUrlPathReferenceContributor {
  class OpenInBrowserUrlPathReferenceProvider : PsiReferenceProvider() {
    /**
     * Finds each href="..." or src="..." in the element's text and keeps values starting with '/'
     * or an HTTP scheme, each allowing HTTP schemes with GET. Offsets are relative to the
     * element's text; MatchGroup ranges are inclusive, so a value at 9..10 becomes TextRange(9,
     * 11).
     */
    override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> =
      Regex("""\b(?:href|src)="([^"]*)"""").findAll(element.text).mapNotNull { it.groups[1] }
        .filter { url -> url.value.startsWith('/') || UrlConstants.HTTP_SCHEMES.any { url.value.startsWith(it) } }
        .map { url ->
          val range = TextRange(url.range.first, url.range.last + 1)
          val path = jsPksParser.parse(PartiallyKnownString(listOf(StringEntry.Known(url.value, element, range))))
          UrlPathReference(element, range, path, UrlPathContext.supportingSchemes(UrlConstants.HTTP_SCHEMES, "GET"))
        }.toList().toTypedArray()
  }
}
