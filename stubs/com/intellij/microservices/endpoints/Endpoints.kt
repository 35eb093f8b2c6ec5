// Stand-in for the IDE's endpoints API.
package com.intellij.microservices.endpoints

import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope

interface EndpointsProvider<G, E> {
  fun getEndpointGroups(project: Project, scope: GlobalSearchScope): Iterable<G>
  fun getEndpoints(group: G): Iterable<E>
  fun getUrlTargetInfo(group: G, endpoint: E): UrlTargetInfo
}

class UrlTargetInfo(val path: String, val methods: Set<String>)
