/*
 * Collects Express route registrations from JavaScript and TypeScript files. It starts from
 * literals that the framework index marks for "Express" and keeps those whose enclosing call uses
 * a registration method name. Each kept literal becomes an ExpressMapping that holds a smart
 * pointer to it and a parent mapping, found by following the router variable to a use() call in
 * another file. The whole list is cached per project. The public entry points first check
 * package.json for express, then filter that cached list.
 */
package com.intellij.javascript.microservices.express

import com.intellij.javascript.JSBuiltInTypeEngineEvaluation
import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager
import com.intellij.lang.javascript.JavaScriptFileType
import com.intellij.lang.javascript.JavascriptLanguage
import com.intellij.lang.javascript.TypeScriptFileType
import com.intellij.lang.javascript.psi.JSCallExpression
import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.lang.javascript.psi.JSLiteralExpression
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.JSVariable
import com.intellij.lang.javascript.psi.stubs.JSFrameworkMarkersIndex
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil
import com.intellij.microservices.url.UrlConstants
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.parentOfTypes
import com.intellij.util.Query
import java.util.Locale

internal object ExpressModel {

  const val USE_REGISTRATION: String = "use" // app.use([path], callback)

  /**
   * Compared with the method name of the call that directly encloses an indexed literal, so '/x'
   * in router.get('/x', h) qualifies.
   */
  internal val MAPPING_REGISTRATION_METHODS: List<String> = listOf(
    "all",
    "get",
    "post",
    "put",
    "delete",
    "patch",
    "options",
    "head",
    "route"
  )

  /**
   * Runs on every public call before the cache is read, so removing the dependency empties results
   * even while cached mappings remain.
   */
  internal fun hasExpressJs(project: Project): Boolean {
    return PackageJsonFileManager.getInstance(project)
      .validPackageJsonFiles
      .any { packageJsonFile ->
        PackageJsonData.getOrCreate(packageJsonFile).containsOneOfDependencyOfAnyType("express")
      }
  }

  /**
   * Several endpoints can share one file, so distinct() leaves one entry per file; endpoints whose
   * pointer has lost its file are dropped.
   */
  internal fun getEndpointGroups(project: Project, scope: GlobalSearchScope): Collection<PsiFile> {
    if (!hasExpressJs(project)) {
      return emptyList()
    }
    return getEndpointsCached(project)
      .mapNotNull { endpoint ->
        endpoint.pointer.containingFile?.takeIf { scope.contains(it.virtualFile) }
      }
      .distinct()
  }

  internal fun getEndpoints(project: Project): Collection<ExpressMapping> {
    if (!hasExpressJs(project)) {
      return emptyList()
    }
    return getEndpointsCached(project)
  }

  internal fun getEndpoints(project: Project, file: PsiFile): Collection<ExpressMapping> {
    if (!hasExpressJs(project)) {
      return emptyList()
    }
    return getEndpointsCached(project).filter { it.pointer.containingFile == file }
  }

  /**
   * Walks outward through enclosing calls while each still has a receiver rooted in a plain
   * reference. For router.route('/x').get(h).post(h), the walk from '/x' visits route, get and
   * post, and collects GET and POST when HTTP_METHODS lists them. The linked set keeps the order
   * in which they are found.
   */
  internal fun getMappingMethods(mapping: ExpressMapping): Set<String> {
    val methods = linkedSetOf<String>()
    var parentCall = mapping.pointer.element?.let(::findCall)
    while (parentCall != null && findRouterObject(parentCall) != null) {
      val callReferenceName = (parentCall.methodExpression as? JSReferenceExpression)
        ?.referenceName
        ?.uppercase(Locale.ROOT)
      if (callReferenceName != null && UrlConstants.HTTP_METHODS.contains(callReferenceName)) {
        methods.add(callReferenceName)
      }
      parentCall = findCall(parentCall)
    }
    return methods
  }

  /**
   * Cached on the project and tied to the JavaScript modification tracker, so any JavaScript PSI
   * change recomputes the whole list.
   */
  private fun getEndpointsCached(project: Project): Collection<ExpressMapping> {
    return CachedValuesManager.getManager(project).getCachedValue(project) {
      CachedValueProvider.Result.create(getMappings(project), PsiManager.getInstance(project).modificationTracker.forLanguage(JavascriptLanguage))
    }
  }

  private fun getMappings(project: Project): Collection<ExpressMapping> {
    return JSBuiltInTypeEngineEvaluation.forceTypeEngine {
      getLiterals(project)
        .mapNotNull(::createExpressMapping)
    }
  }

  /**
   * The smart pointer lets the mapping outlive reparsing; callers resolve it again through
   * pointer.element or containingFile.
   */
  private fun createExpressMapping(literalExpression: JSLiteralExpression): ExpressMapping? {
    if (!literalExpression.isRouteRegistration()) {
      return null
    }
    val pointer = SmartPointerManager.createPointer<PsiElement>(literalExpression)
    return ExpressMapping(pointer, literalExpression.getParentMapping())
  }

  /**
   * For app.use('/api', router) in another file, the first argument '/api' becomes this route's
   * parent, resolved again in the same way. Only the first matching usage is taken, and usages in
   * the router's own file are ignored. Null results when the receiver is not a reference, the
   * usage is missing, or the first argument is not a literal.
   */
  private fun JSExpression.getParentMapping(): ExpressMapping? {
    val routerObject = findRouterObject(this) ?: return null
    val routerDeclaration = findRouterDeclaration(routerObject) ?: return null
    val use = findRouterProjectUsages(routerDeclaration, this.project)
      .filtering { it is JSReferenceExpression && it.containingFile != routerDeclaration.containingFile && it.isInUseExpression() }
      .findFirst()
    return ((use as? JSReferenceExpression)?.let(::findCall)?.arguments?.get(0) as? JSLiteralExpression)?.let { literalExpression ->
      ExpressMapping(SmartPointerManager.createPointer<PsiElement>(literalExpression), literalExpression.getParentMapping())
    }
  }

  /**
   * During indexing the index is unavailable, and the empty result stays cached until the next
   * JavaScript change.
   */
  private fun getLiterals(project: Project): Collection<JSLiteralExpression> {
    return if (DumbService.isDumb(project))
      emptySet()
    else JSFrameworkMarkersIndex.getElements("Express", JSLiteralExpression::class.java, project, project.getJsSearchScope())
  }

  /**
   * withSelf = false makes a call return its enclosing call rather than itself, which is what lets
   * getMappingMethods step outward.
   */
  private fun findCall(element: PsiElement?): JSCallExpression? {
    return element?.parentOfTypes(JSCallExpression::class, withSelf = false)
  }

  private fun findRouterProjectUsages(routerDeclaration: JSVariable, project: Project): Query<PsiReference> {
    return ReferencesSearch.search(routerDeclaration, project.getJsSearchScope())
  }

  /**
   * Includes library files, but only those of JavaScript or TypeScript file type.
   */
  private fun Project.getJsSearchScope(): GlobalSearchScope {
    return GlobalSearchScope.getScopeRestrictedByFileTypes(
      GlobalSearchScope.allScope(this),
      JavaScriptFileType.INSTANCE,
      TypeScriptFileType.INSTANCE
    )
  }

  /**
   * The reference must resolve to a JSVariable. When the meaningful-element calculation yields
   * exactly one element, that element is used instead of the variable; the result is null if it is
   * not a JSVariable.
   */
  private fun findRouterDeclaration(jsExpression: JSExpression): JSVariable? {
    val routerExpression = jsExpression as? JSReferenceExpression ?: return null
    val routerVariable = routerExpression.resolve() as? JSVariable ?: return null
    val variable = routerVariable.originalElement
    val elements = JSStubBasedPsiTreeUtil.calculateMeaningfulElements(variable, null, { false }, { false }, true)
    val first = elements.firstOrNull()
    return (if (first != null && elements.size == 1) first else variable) as? JSVariable
  }

  private fun JSExpression.isRouteRegistration(): Boolean {
    return MAPPING_REGISTRATION_METHODS.contains(getCallName(this))
  }

  private fun JSExpression.isInUseExpression(): Boolean {
    return getCallName(this) == USE_REGISTRATION
  }

  private fun getCallName(expression: JSExpression): String? {
    return (findCall(expression)
      ?.methodExpression as? JSReferenceExpression)?.referenceName
  }

  /**
   * Takes the receiver of the call, or of the call enclosing the expression, and strips chained
   * calls until a reference remains. For example, router.route('/x').get gives router. It returns
   * null for an unqualified call such as get('/x').
   */
  private fun findRouterObject(jsExpression: JSExpression): JSReferenceExpression? {
    var routerObject = ((if (jsExpression is JSCallExpression)
      jsExpression
    else findCall(jsExpression))?.methodExpression as? JSReferenceExpression)?.qualifier
    while (routerObject != null && routerObject !is JSReferenceExpression) {
      routerObject = ((routerObject as? JSCallExpression)?.methodExpression as? JSReferenceExpression)?.qualifier
    }
    return routerObject
  }

}
