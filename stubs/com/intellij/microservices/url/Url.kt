// Stand-in for the IDE's URL model.
package com.intellij.microservices.url

object UrlConstants {
  val HTTP_SCHEMES = listOf("http://", "https://")
  val WS_SCHEMES = listOf("ws://", "wss://")
  val HTTP_METHODS = listOf("GET", "POST", "PUT", "DELETE", "PATCH", "HEAD", "OPTIONS", "TRACE")
}

class UrlPath(val scheme: String?, val authority: String?, val segments: List<PathSegment>) {
  sealed class PathSegment(val value: String) {
    class Exact(value: String) : PathSegment(value)
  }

  override fun toString() = (scheme ?: "") + (authority ?: "") + segments.joinToString("/", "/") { it.value }
}
