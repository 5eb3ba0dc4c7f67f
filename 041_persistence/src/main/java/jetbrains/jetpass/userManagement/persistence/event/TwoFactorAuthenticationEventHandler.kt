/*
 * Routes changes of a two-factor authentication entity to its owning user, reporting them as an
 * edit of one single-valued user field named after the link's database name.
 */
package jetbrains.jetpass.userManagement.persistence.event

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.totp.XdTwoFactorAuthentication
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.wrapper

class TwoFactorAuthenticationEventHandler :
  AggregationEventHandler<XdUser, XdTwoFactorAuthentication>() {
  /**
   * Tells the base handler that this field holds one entity, not a collection.
   */
  override val isFieldScalar = true

  override fun isApplicable(change: TransientEntityChange): Boolean {
    return change.snapshotEntity.wrapper is XdTwoFactorAuthentication
  }

  override fun getParent(child: XdTwoFactorAuthentication) = child.user

  override fun getFieldName(child: XdTwoFactorAuthentication): String {
    // DB name of the XdUser.twoFactorAuthentication link
    return XdUser::twoFactorAuthentication.getDBName(XdUser)
  }
}
