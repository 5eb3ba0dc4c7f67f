/*
 * Adapts a LinkDAO written for parents of subtype SI so it can be used with parents of the wider
 * type I. Each parent operation narrows the parent to SI and then forwards to the wrapped DAO.
 * Child keys are forwarded unchanged.
 */
package jetbrains.jetpass.rest.api.resource

import javax.servlet.http.HttpServletRequest

import jetbrains.jetpass.rest.common.checkExists

import kotlin.reflect.KClass

public class SubtypeLinkDAO<I: Any, SI: I, CI: Any, CJ: CI> (val subtype: KClass<SI>, wrapped: LinkDAO<in SI, CI, CJ>): LinkDAO<I, CI, CJ>() {

  /**
   * The parameter is declared "in SI", so it already accepts SI parents. This view only fixes the
   * type argument.
   */
  @Suppress("UNCHECKED_CAST")
  val wrapped = wrapped as LinkDAO<SI, CI, CJ>

  override fun I.getChildren(request: HttpServletRequest): Iterable<CI> {
    return with(wrapped) { this@getChildren.cast().getChildren(request) }
  }
  override fun CI.getChildKey(): String = with(wrapped) { this@getChildKey.getChildKey() }
  /**
   * Forwards to the wrapped findChild, so any override there is used instead of the base list
   * scan.
   */
  override fun I.findChild(childKey: String, request: HttpServletRequest): CI? {
    return with(wrapped) { this@findChild.cast().findChild(childKey, request) }
  }
  override fun I.addChild(child: CI, request: HttpServletRequest): CI {
    return with(wrapped) { this@addChild.cast().addChild(child, request) }
  }
  override fun I.removeChild(child: CI, request: HttpServletRequest) {
    with(wrapped) { this@removeChild.cast().removeChild(child, request) }
  }

  // Narrows the parent to the subtype; fails via checkExists if it is of another type
  fun I.cast(): SI = (if (subtype.java.isAssignableFrom(javaClass)) { this as? SI } else null).checkExists()
}
