// Stand-in for the IDE's package.json data, read with Rhino's JSON parser.
package com.intellij.javascript.nodejs

import org.mozilla.javascript.Context
import org.mozilla.javascript.json.JsonParser
import java.io.File

class PackageJsonData(private val json: Map<*, *>) {
  fun containsOneOfDependencyOfAnyType(vararg names: String) = listOf("dependencies", "devDependencies", "peerDependencies", "optionalDependencies")
    .any { type -> names.any { (json[type] as? Map<*, *>)?.containsKey(it) == true } }

  companion object {
    /**
     * Parses the file anew on every call, unlike the IDE, which caches package.json data.
     */
    fun getOrCreate(file: File) =
      Context.enter().use { PackageJsonData(JsonParser(it, it.initStandardObjects()).parseValue(file.readText()) as Map<*, *>) }
  }
}
