package jetbrains.jetpass.dao.dnq.query.executorBundle

import kotlinx.dnq.query.XdQuery

// Wraps a one-argument function whose result is used as a query
internal class TeamFieldExecutorBundleAccessTuple4(
  private val fn: (Any?) -> Any?
) : (Any?) -> XdQuery<*> {
  override fun invoke(f1: Any?): XdQuery<*> {
    // Throws ClassCastException when fn does not return an XdQuery.
    return fn(f1) as XdQuery<*>
  }
}
