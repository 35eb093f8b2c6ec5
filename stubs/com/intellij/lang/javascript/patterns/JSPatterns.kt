// Stand-in for the IDE's JavaScript element patterns.
package com.intellij.lang.javascript.patterns

import com.intellij.lang.javascript.psi.*
import com.intellij.openapi.util.Key
import com.intellij.patterns.*
import com.intellij.util.ProcessingContext

@Suppress("UNCHECKED_CAST")
abstract class JSElementPattern<T : JSElement, Self : JSElementPattern<T, Self>>(private val initial: InitialPatternCondition<T>) :
  ElementPattern<T> {
  private val conditions = ArrayList<(T, ProcessingContext) -> Boolean>()

  override fun accepts(o: Any?, context: ProcessingContext) = initial.accepts(o, context) && conditions.all { it(o as T, context) }

  /**
   * Adds the condition to this pattern and returns the same object, unlike the IDE, whose patterns
   * return a new instance for each added condition. Here, extending one shared base pattern twice
   * puts both conditions on the shared pattern.
   */
  internal fun add(condition: (T, ProcessingContext) -> Boolean): Self = apply { conditions += condition } as Self

  fun with(condition: PatternCondition<in T>) = add(condition::accepts)
  fun and(pattern: ElementPattern<*>) = add(pattern::accepts)
  fun andOr(vararg patterns: ElementPattern<*>) = add { t, context -> patterns.any { it.accepts(t, context) } }
  fun save(key: Key<*>) = add { t, context -> context.put(key, t); true }
  fun withParent(pattern: ElementPattern<*>) = add { t, context -> pattern.accepts(t.parent, context) }
  fun withParent(aClass: Class<*>) = add { t, _ -> aClass.isInstance(t.parent) }
  fun withName(name: String) = add { t, _ -> (t as? JSProperty)?.name == name }

  fun inside(strict: Boolean, pattern: ElementPattern<*>, stopAt: ElementPattern<*>? = null) = add { t, context ->
    generateSequence(if (strict) t.parent else t) { it.parent }
      .firstOrNull { stopAt?.accepts(it, context) == true || pattern.accepts(it, context) }?.let { stopAt?.accepts(it, context) != true } ?: false
  }

  class Capture<T : JSElement>(initial: InitialPatternCondition<T>) : JSElementPattern<T, Capture<T>>(initial) {
    constructor(aClass: Class<T>) : this(InitialPatternCondition(aClass))
  }
}

class JSReferenceExpressionPattern :
  JSElementPattern<JSReferenceExpression, JSReferenceExpressionPattern>(InitialPatternCondition(JSReferenceExpression::class.java)) {
  fun withReferenceNames(vararg names: String) = add { t, _ -> t.referenceName in names }
  fun withNameStartingWith(prefix: String) = add { t, _ -> t.text.startsWith(prefix) }
  fun withQualifiedName(name: String) = add { t, _ -> t.text == name }
}

object JSPatterns {
  fun jsExpression() = JSElementPattern.Capture(JSExpression::class.java)
  fun jsReferenceExpression() = JSReferenceExpressionPattern()
  fun jsLiteral() = JSElementPattern.Capture(JSLiteralExpression::class.java)
  fun jsLiteralExpression() = jsLiteral()
  fun jsLiteralExpression(pattern: ElementPattern<*>) = jsLiteral().and(pattern)
  fun jsProperty() = JSElementPattern.Capture(JSProperty::class.java)
  fun jsCallExpression() = JSElementPattern.Capture(JSCallExpression::class.java)

  fun jsArgument(methodPattern: ElementPattern<*>, index: Int) = jsExpression().add { t, context ->
    val call = t.parent as? JSCallExpression
    call != null && call.arguments.getOrNull(index) == t && methodPattern.accepts(call.methodExpression, context)
  }

  fun asAssignedValue(name: String, vararg qualifiers: String) = jsExpression().add { t, _ ->
    val assignment = t.parent as? JSAssignmentExpression
    val target = assignment?.lOperand as? JSReferenceExpression
    val qualifier = target?.qualifier?.text ?: return@add false
    assignment.rOperand == t && target.referenceName == name && ("*" in qualifiers || qualifier in qualifiers)
  }

  fun <T> or(vararg patterns: ElementPattern<out T>) = ElementPattern<T> { o, context -> patterns.any { it.accepts(o, context) } }
  fun <T> not(pattern: ElementPattern<out T>) = ElementPattern<T> { o, context -> !pattern.accepts(o, context) }
}
