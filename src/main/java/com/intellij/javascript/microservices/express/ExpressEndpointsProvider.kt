/*
 * Serves Express routes to the endpoints API. ExpressModel finds the files and the mappings in
 * each one, and getUrlTargetInfo joins the path literals along a mapping's parent chain into a
 * URL, paired with ExpressModel's HTTP methods.
 */
package com.intellij.javascript.microservices.express

import com.intellij.lang.javascript.psi.JSLiteralExpression
import com.intellij.microservices.endpoints.EndpointsProvider
import com.intellij.microservices.endpoints.UrlTargetInfo
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.search.GlobalSearchScope

/** Express routes grouped by file; a route's URL is its mount paths, then its own path. */
class ExpressEndpointsProvider : EndpointsProvider<PsiFile, ExpressMapping> {
  override fun getEndpointGroups(project: Project, scope: GlobalSearchScope): Iterable<PsiFile> =
    ExpressModel.getEndpointGroups(project, scope)

  override fun getEndpoints(group: PsiFile): Iterable<ExpressMapping> = ExpressModel.getEndpoints(group.project, group)

  override fun getUrlTargetInfo(group: PsiFile, endpoint: ExpressMapping): UrlTargetInfo {
    // The chain is reversed so the outermost mount comes first. Trailing slashes are cut before
    // joining, so a mount of "/api/" over a route of "/users/" gives "/api/users". A pointer whose
    // element is gone or is not a literal adds nothing.
    val path = generateSequence(endpoint) { it.parent }.toList().asReversed()
      .joinToString("") { ((it.pointer.element as? JSLiteralExpression)?.stringValue ?: "").trimEnd('/') }
    // A chain whose pieces are all empty, such as a lone route of "/", yields "/".
    return UrlTargetInfo(path.ifEmpty { "/" }, ExpressModel.getMappingMethods(endpoint))
  }
}
