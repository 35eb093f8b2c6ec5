// Stand-in for the IDE's keys and text ranges.
package com.intellij.openapi.util

class Key<T>(name: String) {
  companion object {
    fun <T> create(name: String) = Key<T>(name)
  }
}

data class TextRange(val startOffset: Int, val endOffset: Int) {
  fun substring(text: String) = text.substring(startOffset, endOffset)
}
