package com.intellij.javascript.microservices

import com.intellij.lang.javascript.patterns.JSElementPattern
import com.intellij.lang.javascript.patterns.JSPatterns
import com.intellij.lang.javascript.psi.JSAssignmentExpression
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression
import com.intellij.microservices.url.UrlPath
import com.intellij.microservices.url.references.UrlPksParser
import com.intellij.patterns.ElementPattern

/**
 * Each parsed variable becomes an exact path segment built from its own text.
 */
internal val jsPksParser = UrlPksParser(parseVariable = { UrlPath.PathSegment.Exact(it) })

/**
 * This ends the upward search of inside(false, ..., limitPattern) at a call, object literal,
 * assignment or any element that is neither a property nor an expression. A literal nested in an
 * inner call is then not linked to the outer request.
 */
internal val limitPattern: ElementPattern<JSElement> =
  JSPatterns.or(
    JSPatterns.jsCallExpression(),
    JSElementPattern.Capture(JSObjectLiteralExpression::class.java),
    JSElementPattern.Capture(JSAssignmentExpression::class.java),
    JSPatterns.not(JSPatterns.or(JSPatterns.jsProperty(), JSPatterns.jsExpression())))
