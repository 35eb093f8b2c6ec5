package com.intellij.javascript.microservices.express

import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer

/** A route's path literal, and the mapping of the `use` call that mounts its router. */
class ExpressMapping(val pointer: SmartPsiElementPointer<PsiElement>, val parent: ExpressMapping?)
