package jetbrains.jetpass.auth.module.core.dnq.details

import jetbrains.jetpass.auth.module.core.rest.client.api.LoginUserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails

class JetPassLoginUserDetails(details: XdLoginUserDetails, container: JetPassDAOContainer) : JetPassBaseCoreUserDetails<
        XdLoginUserDetails>(details, container), LoginUserDetails {
    /**
     * Non-null type: a login is always set when the entity is created, so reading it here is
     * expected to succeed.
     */
    override val login: String get() = legacyTransactional { xd.login }
}
