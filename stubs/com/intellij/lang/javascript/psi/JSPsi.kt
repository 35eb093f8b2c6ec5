// Stand-in for the IDE's JavaScript PSI, over Rhino's AST.
package com.intellij.lang.javascript.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.*
import org.mozilla.javascript.*
import org.mozilla.javascript.ast.*
import java.io.File

fun parseJs(text: String, path: String): AstRoot =
  Parser(CompilerEnvirons().apply { languageVersion = Context.VERSION_ES6 }).parse(text, path, 1)

open class JSElement(val node: AstNode, private val file: JSFile?) : PsiElement {
  override val containingFile: JSFile get() = file ?: this as JSFile
  override val parent get() = wrap(node.parent)
  override val project get() = containingFile.project
  override val textRange get() = TextRange(node.absolutePosition, node.absolutePosition + node.length)
  override val text get() = textRange.substring(containingFile.source)

  fun wrap(n: AstNode?) = n?.let { containingFile.wrappers[it] }

  fun requiredModule() = (this as? JSCallExpression)?.takeIf { it.methodExpression?.text == "require" }?.arguments?.firstOrNull()
    .let { (it as? JSLiteralExpression)?.stringValue }
}

open class JSExpression(node: AstNode, file: JSFile) : JSElement(node, file)

class JSCallExpression(node: AstNode, file: JSFile) : JSExpression(node, file) {
  private val tagged = node as? TaggedTemplateLiteral
  val methodExpression get() = wrap(tagged?.target ?: (node as FunctionCall).target) as? JSExpression
  val arguments get() = (tagged?.let { listOf(it.templateLiteral) } ?: (node as FunctionCall).arguments).mapNotNull(::wrap)
  override val textRange
    get() = tagged?.run { TextRange(target.absolutePosition, templateLiteral.absolutePosition + templateLiteral.length) } ?: super.textRange
}

class JSReferenceExpression(node: AstNode, file: JSFile) : JSExpression(node, file), PsiReference {
  val qualifier get() = wrap((node as? PropertyGet)?.target) as? JSExpression
  val referenceName: String get() = ((node as? PropertyGet)?.property ?: node as Name).identifier
  override val element get() = this
  /**
   * Spans the whole expression, so for a.b it covers all of a.b, while the IDE's range covers only
   * the referenced name.
   */
  override val rangeInElement get() = TextRange(0, node.length)

  /**
   * Takes the first variable or function of that name anywhere in the file, ignoring scopes, and
   * gives null for every qualified reference. The IDE resolves by scope and also resolves
   * qualified names.
   */
  fun resolve() = if (node is PropertyGet) null else
    containingFile.elements.firstOrNull { ((it as? JSVariable)?.name ?: (it as? JSFunction)?.name) == referenceName }
}

class JSLiteralExpression(node: AstNode, file: JSFile) : JSExpression(node, file) {
  /**
   * Only string literals become JSLiteralExpression in this stub, so stringValue is never null. In
   * the IDE, number and boolean literals are literal expressions too, and their stringValue is
   * null.
   */
  val stringValue: String get() = (node as StringLiteral).value
}

class JSObjectLiteralExpression(node: AstNode, file: JSFile) : JSExpression(node, file) {
  fun findProperty(name: String) = (node as ObjectLiteral).elements.map(::wrap).filterIsInstance<JSProperty>().find { it.name == name }
}

class JSProperty(node: AstNode, file: JSFile) : JSElement(node, file) {
  val name get() = (node as ObjectProperty).key.let { (it as? Name)?.identifier ?: (it as? StringLiteral)?.value }
  val value get() = wrap((node as ObjectProperty).value)
}

open class JSBinaryExpression(node: AstNode, file: JSFile) : JSExpression(node, file) {
  val lOperand get() = wrap((node as InfixExpression).left)
  val rOperand get() = wrap((node as InfixExpression).right)
  val operationSign: String get() = AstNode.operatorToString((node as InfixExpression).operator)
}

class JSAssignmentExpression(node: AstNode, file: JSFile) : JSBinaryExpression(node, file)

class JSVariable(node: AstNode, file: JSFile) : JSElement(node, file) {
  val name get() = ((node as VariableInitializer).target as? Name)?.identifier
  val initializer get() = wrap((node as VariableInitializer).initializer)
}

class JSFunction(node: AstNode, file: JSFile) : JSElement(node, file) {
  val name get() = (node as FunctionNode).functionName?.identifier
  val parameterNames get() = (node as FunctionNode).params.map { (it as? Name)?.identifier }
}

class JSFile(override val virtualFile: File, override val project: Project, val source: String = virtualFile.readText()) :
  JSElement(parseJs(source, virtualFile.path), null), PsiFile {
  internal val wrappers = LinkedHashMap<AstNode, JSElement>() // Rhino's nodes are equal only to themselves
  val elements get() = wrappers.values

  init {
    node.visit { wrappers[it] = if (it === node) this else create(it); true }
  }

  private fun create(n: AstNode): JSElement = when (n) {
    is FunctionCall, is TaggedTemplateLiteral -> ::JSCallExpression
    is PropertyGet -> ::JSReferenceExpression
    is Name -> if (isDeclaredName(n)) ::JSElement else ::JSReferenceExpression
    is StringLiteral -> ::JSLiteralExpression
    is ObjectLiteral -> ::JSObjectLiteralExpression
    is ObjectProperty -> ::JSProperty
    is Assignment -> ::JSAssignmentExpression
    is InfixExpression -> ::JSBinaryExpression
    is VariableInitializer -> ::JSVariable
    is FunctionNode -> ::JSFunction
    is TemplateLiteral, is ArrayLiteral, is ConditionalExpression, is ParenthesizedExpression -> ::JSExpression
    else -> ::JSElement
  }(n, this)

  private fun isDeclaredName(n: Name) = when (val p = n.parent) {
    is PropertyGet -> p.property === n
    is ObjectProperty -> p.key === n
    is VariableInitializer -> p.target === n
    is FunctionNode -> p.functionName === n || p.params.any { it === n }
    else -> false
  }
}
