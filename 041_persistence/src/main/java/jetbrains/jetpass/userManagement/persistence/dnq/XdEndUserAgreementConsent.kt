/*
 * Records whether a user accepted the end user agreement. accept stamps the time, the address and
 * the agreement's current major and minor version, and clears any revocation. revoke clears the
 * flag and stamps the revocation time, but keeps the accepted time and version.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdStringProp
import org.joda.time.DateTime

/** A user's acceptance of the end user agreement: when, from where and which version; or its revocation. */
class XdEndUserAgreementConsent(entity: Entity) : XdEntity(entity) {
    companion object : kotlinx.dnq.XdNaturalEntityType<XdEndUserAgreementConsent>("JPEndUserAgreementConsent", jetbrains.jetpass.dnq.SpringStoreContainer)

    var user: XdUser by xdParent(XdUser::endUserAgreementConsent)
    var isAccepted by xdBooleanProp()
    var time by xdDateTimeProp()
    var address by xdStringProp()
    var majorVersion by xdIntProp()
    var minorVersion by xdIntProp()
    var revocationTime by xdDateTimeProp()

    /**
     * The version is copied when the user accepts, so a later change to the agreement leaves this
     * record on the old version. Reading the agreement makes a disabled one if none exists yet.
     */
    fun accept(remoteAddress: String?) {
        val agreement = XdPublicSettings.instance.endUserAgreement
        isAccepted = true
        time = DateTime.now()
        address = remoteAddress
        majorVersion = agreement.majorVersion
        minorVersion = agreement.minorVersion
        /**
         * Cleared so that accepting again after a revoke no longer looks revoked.
         */
        revocationTime = null
    }

    fun revoke() {
        isAccepted = false
        revocationTime = DateTime.now()
    }
}
