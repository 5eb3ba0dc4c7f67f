/*
 * Presents persisted SAML user details through the SamlUserDetails interface. The name ID, login
 * and full name are read from the wrapped xd entity inside a legacyTransactional block on each
 * call, and other details come from JetPassBaseUserDetails.
 */
package jetbrains.jetpass.auth.module.saml.dnq.dao

import jetbrains.jetpass.auth.module.saml.dnq.persistence.XdSamlUserDetails
import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlUserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassBaseUserDetails
import jetbrains.jetpass.dnq.legacyTransactional

class JetPassSamlUserDetails(xdDetails: XdSamlUserDetails, daoContainer: JetPassDAOContainer) :
    JetPassBaseUserDetails<XdSamlUserDetails>(xdDetails, daoContainer), SamlUserDetails {
    override fun getNameId(): String = legacyTransactional { xd.nameId }
    override fun getLogin(): String? = legacyTransactional { xd.login }
    override val fullName: String? get() = legacyTransactional { xd.fullName }
}
