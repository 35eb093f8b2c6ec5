/*
 * Runs Ide on the shop sample folder and checks the lines it prints: first the URL references
 * found in client.js, then the Express endpoints, including the cases where none may be reported.
 */
package com.intellij.javascript.microservices

import com.intellij.ide.Ide
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import java.nio.file.Files

// client.js has its HTTP calls first, then its html template, then its WebSockets.
class SampleTest {
  /**
   * The HTTP scheme list as Ide prints it, joined with "|".
   */
  private val http = "http://|https://"
  private val shop = File("src/test/resources/shop")
  /**
   * These are the client.js lines with their prefix cut off, kept in the order Ide prints them,
   * and the tests below slice this list by position.
   */
  private val client = Ide(shop).run().filter { it.startsWith("client.js: ") }.map { it.removePrefix("client.js: ") }

  private fun endpoints(ide: Ide) = ide.run().filter { it.startsWith("endpoint: ") }.joinToString("\n")

  /**
   * dropLast(4) leaves out the two template lines and the two WebSocket lines at the end.
   */
  @Test
  fun httpClientUrls() = assertEquals("""
    "http://localhost:3000/api/users/" -> * http:// http://localhost:3000/api/users/id
    "/api/users" -> POST $http /api/users
    "/api/orders" -> PUT $http /api/orders
    "/api/orders" -> POST $http /api/orders
    "https://shop.example.com/api" -> * https:// https://shop.example.com/api
    "users" -> GET $http /users
    "/api/v1" -> * $http /api/v1
    "/api/orders" -> * $http /api/orders
    "/api/status" -> * $http /api/status""".trimIndent(), client.dropLast(4).joinToString("\n"))

  /**
   * The two template lines sit just before the last two lines, which are the WebSocket ones.
   */
  @Test
  fun htmlTemplateUrls() = assertEquals("""
    "/api/users" -> GET $http /api/users
    "https://cdn.example.com/logo.png" -> GET $http https://cdn.example.com/logo.png""".trimIndent(),
    client.takeLast(4).take(2).joinToString("\n"))

  @Test
  fun webSocketUrls() = assertEquals("""
    "ws://localhost:3000/chat" -> * ws://|wss:// ws://localhost:3000/chat
    "ws://localhost:3000/rooms/" -> * ws://|wss:// ws://localhost:3000/rooms/room""".trimIndent(),
    client.takeLast(2).joinToString("\n"))

  @Test
  fun expressEndpoints() {
    assertEquals("""
      endpoint: GET /health
      endpoint: GET,POST /orders
      endpoint: GET /api/users
      endpoint: DELETE /api/users/:id""".trimIndent(), endpoints(Ide(shop)))
    // In dumb mode the provider must yield nothing.
    assertEquals("", endpoints(Ide(shop).apply { project.isDumb = true }))
    val withoutExpress = Files.createTempDirectory("shop").toFile().also { shop.copyRecursively(it) }
    // This is written only in a temporary copy, so the sample keeps its own package.json. With
    // "{}" there are no dependencies, and no endpoints are expected.
    withoutExpress.resolve("package.json").writeText("{}")
    assertEquals("", endpoints(Ide(withoutExpress)))
  }
}
