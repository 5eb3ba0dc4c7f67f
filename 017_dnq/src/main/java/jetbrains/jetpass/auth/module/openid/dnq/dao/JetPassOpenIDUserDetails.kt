/*
 * Presents a stored OpenID user-details entity through the OpenIDUserDetails interface. Each
 * accessor reads its value from xd inside a legacyTransactional block.
 */
package jetbrains.jetpass.auth.module.openid.dnq.dao

import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDUserDetails
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDUserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassBaseUserDetails
import jetbrains.jetpass.dnq.legacyTransactional

class JetPassOpenIDUserDetails(
    xdDetails: XdOpenIDUserDetails,
    daoContainer: JetPassDAOContainer
) : JetPassBaseUserDetails<XdOpenIDUserDetails>(xdDetails, daoContainer), OpenIDUserDetails {

    override fun getIdentifier(): String = legacyTransactional {
        xd.identifier
    }

    override val fullName: String? get() = legacyTransactional {
        xd.fullName
    }

    override fun getAvatar(): String? = legacyTransactional {
        // The avatar is null when no urlAvatar is stored. Otherwise, getAvatarURL is called with
        // both arguments null.
        xd.urlAvatar?.getAvatarURL(null, null)
    }

}
