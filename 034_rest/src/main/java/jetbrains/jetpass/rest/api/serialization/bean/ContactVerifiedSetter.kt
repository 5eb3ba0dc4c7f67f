/*
 * Forwards a nullable Boolean, null included, to setVerified on a ContactJSON.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.ContactJSON

internal object ContactVerifiedSetter : Function2<ContactJSON, Boolean?, Unit> {
  override fun invoke(p1: ContactJSON, p2: Boolean?) {
    p1.setVerified(p2)
  }
}
