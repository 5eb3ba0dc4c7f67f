package jetbrains.jetpass.dao.dnq.query.executorBundle

import kotlinx.dnq.query.XdQuery

// Wraps a two-argument function whose result is used as a query
internal class TeamFieldExecutorBundleAccessTuple2(
  private val fn: (Any?, Any?) -> Any?
) : (Any?, Any?) -> XdQuery<*> {
  override fun invoke(f1: Any?, f2: Any?): XdQuery<*> {
    // The cast fails with ClassCastException if fn returns something other than XdQuery.
    return fn(f1, f2) as XdQuery<*>
  }
}
