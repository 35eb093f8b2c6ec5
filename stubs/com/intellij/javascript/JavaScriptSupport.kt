// Stand-in for the IDE's type engine switch.
package com.intellij.javascript

object JSBuiltInTypeEngineEvaluation {
  /**
   * Only runs the computation, unlike the IDE, which forces its built-in type engine while it
   * runs.
   */
  fun <T> forceTypeEngine(computation: () -> T): T = computation()
}
