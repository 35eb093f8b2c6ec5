// Stand-in for the IDE: runs plugin.xml's extensions on a folder and prints what they give.
package com.intellij.ide

import com.intellij.microservices.endpoints.EndpointsProvider
import com.intellij.microservices.url.references.UrlPathReference
import com.intellij.openapi.project.Project
import com.intellij.psi.*
import com.intellij.psi.search.GlobalSearchScope
import java.io.File

class Ide(folder: File) {
  val project = Project(folder)
  private val plugin = javaClass.getResource("/META-INF/plugin.xml")!!.readText()

  /**
   * Unlike the IntelliJ Platform, which reads plugin.xml as XML and keeps one instance of each
   * extension, this finds extensions with a regex and builds new instances through their
   * no-argument constructors on every call.
   */
  private fun extensions(name: String) = Regex("""<$name [^>]*implementation="([^"]+)"""").findAll(plugin)
    .map { Class.forName(it.groupValues[1]).getDeclaredConstructor().newInstance() }.toList()

  @Suppress("UNCHECKED_CAST")
  fun run(): List<String> {
    val registrar = PsiReferenceRegistrar()
    extensions("psi.referenceContributor").forEach { (it as PsiReferenceContributor).registerReferenceProviders(registrar) }
    return project.jsFiles.flatMap { file ->
      file.elements.flatMap(registrar::getReferences).map { it as UrlPathReference }.map {
        "${file.virtualFile.relativeTo(project.basePath)}: \"${it.rangeInElement.substring(it.element.text)}\" -> " +
        "${it.context.method ?: "*"} ${it.context.schemes.joinToString("|")} ${it.url}"
      }
    } + extensions("microservices.endpointsProvider").map { it as EndpointsProvider<Any?, Any?> }.flatMap { provider ->
      provider.getEndpointGroups(project, GlobalSearchScope.allScope(project)).flatMap { group ->
        provider.getEndpoints(group).map { provider.getUrlTargetInfo(group, it).run { "endpoint: ${methods.joinToString(",")} $path" } }
      }
    }
  }
}

fun main(args: Array<String>) = Ide(File(args[0])).run().forEach(::println)
