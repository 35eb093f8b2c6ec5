// Stand-in for the IDE's project: a folder of JavaScript files.
package com.intellij.openapi.project

import com.intellij.lang.javascript.psi.JSFile
import java.io.File

class Project(val basePath: File) {
  var isDumb = false
  val jsFiles by lazy { files { it.extension == "js" }.map { JSFile(it, this) } }

  fun files(accept: (File) -> Boolean) =
    basePath.walk().filter { it.isFile && "node_modules" !in it.path.split(File.separatorChar) && accept(it) }.sortedBy { it.path }.toList()
}

object DumbService {
  /**
   * Reads a flag the caller sets, while the IDE reports its indexing state.
   */
  fun isDumb(project: Project) = project.isDumb
}
