// Stand-in for the IDE's processing context and query.
package com.intellij.util

import com.intellij.openapi.util.Key

class ProcessingContext {
  private val values = HashMap<Key<*>, Any?>()

  @Suppress("UNCHECKED_CAST")
  fun <T> get(key: Key<T>): T? = values[key] as T?

  fun put(key: Key<*>, value: Any?) {
    values[key] = value
  }
}

class Query<T>(private val results: Sequence<T>) {
  fun filtering(condition: (T) -> Boolean) = Query(results.filter(condition))

  fun findFirst(): T? = results.firstOrNull()
}
