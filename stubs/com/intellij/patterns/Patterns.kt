// Stand-in for the IDE's element patterns.
package com.intellij.patterns

import com.intellij.util.ProcessingContext

fun interface ElementPattern<T> {
  fun accepts(o: Any?, context: ProcessingContext): Boolean
}

/**
 * debugMethodName is dropped here, while the IDE keeps it for debug text.
 */
abstract class PatternCondition<T>(debugMethodName: String) {
  abstract fun accepts(t: T, context: ProcessingContext?): Boolean
}

open class InitialPatternCondition<T>(private val aClass: Class<T>) {
  open fun accepts(o: Any?, context: ProcessingContext?): Boolean = aClass.isInstance(o)
}
