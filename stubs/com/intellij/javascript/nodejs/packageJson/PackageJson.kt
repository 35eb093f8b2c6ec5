// Stand-in for the IDE's package.json file manager.
package com.intellij.javascript.nodejs.packageJson

import com.intellij.openapi.project.Project

class PackageJsonFileManager(private val project: Project) {
  val validPackageJsonFiles get() = project.files { it.name == "package.json" }

  companion object {
    /**
     * Makes a new manager on each call, unlike the IDE, which keeps one project service.
     */
    fun getInstance(project: Project) = PackageJsonFileManager(project)
  }
}
