// Stand-in for the IDE's JavaScript language and file types.
package com.intellij.lang.javascript

object JavascriptLanguage

open class LanguageFileType(val defaultExtension: String)

object JavaScriptFileType : LanguageFileType("js") {
  val INSTANCE get() = this
}

object TypeScriptFileType : LanguageFileType("ts") {
  val INSTANCE get() = this
}
