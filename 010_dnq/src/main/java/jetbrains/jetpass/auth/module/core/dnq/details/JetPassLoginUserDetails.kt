/*
 * Login-based core user details view that adds only the login to the inherited transactional
 * getters.
 */
package jetbrains.jetpass.auth.module.core.dnq.details

import jetbrains.jetpass.auth.module.core.rest.client.api.LoginUserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails

class JetPassLoginUserDetails(details: XdLoginUserDetails, container: JetPassDAOContainer) : JetPassBaseCoreUserDetails<
        XdLoginUserDetails>(details, container), LoginUserDetails {
    /**
     * Read inside a transaction on each access, and null when no login is stored.
     */
    override val login: String? get() = legacyTransactional { xd.login }
}
