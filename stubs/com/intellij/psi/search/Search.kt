// Stand-in for the IDE's search scopes.
package com.intellij.psi.search

import com.intellij.lang.javascript.LanguageFileType
import com.intellij.openapi.project.Project
import java.io.File

class GlobalSearchScope(val project: Project, private val fileTypes: List<LanguageFileType>?) {
  fun contains(file: File) = fileTypes?.any { it.defaultExtension == file.extension } ?: true

  val files get() = project.jsFiles.filter { contains(it.virtualFile) }

  companion object {
    fun allScope(project: Project) = GlobalSearchScope(project, null)

    /**
     * Drops the base scope's own restriction, unlike the IDE, which intersects it with the file
     * types.
     */
    fun getScopeRestrictedByFileTypes(scope: GlobalSearchScope, vararg fileTypes: LanguageFileType) =
      GlobalSearchScope(scope.project, fileTypes.toList())
  }
}
