package jetbrains.jetpass.rest.api.resource

import javax.servlet.http.HttpServletRequest

import jetbrains.jetpass.dnq.legacyTransactional

/**
 * Links a parent of type PI to children of type CI; children are matched by their key, and lookups
 * scan the whole child list.
 */
public abstract class LinkDAO<PI, CI: Any, CJ:CI> {
  public abstract fun PI.getChildren(request: HttpServletRequest): Iterable<CI>
  public abstract fun CI.getChildKey(): String
  public open fun PI.findChild(childKey: String, request: HttpServletRequest): CI? = legacyTransactional {
    getChildren(request).asSequence().firstOrNull { it.getChildKey() == childKey }
  }
  public abstract fun PI.addChild(child: CI, request: HttpServletRequest): CI
  public abstract fun PI.removeChild(child: CI, request: HttpServletRequest)
  /**
   * Updating is unsupported unless a subclass overrides this.
   */
  public open fun PI.updateChild(child: CI, childPatch: CI, request: HttpServletRequest) {
    DAOResource.UNSUPPORTED()
  }
}
