/*
 * Email-based core user details view that inherits all of its transactional getters from
 * JetPassBaseCoreUserDetails without adding any members.
 */
package jetbrains.jetpass.auth.module.core.dnq.details

import jetbrains.jetpass.auth.module.core.rest.client.api.EmailUserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailUserDetails

class JetPassEmailUserDetails(details: XdEmailUserDetails, container: JetPassDAOContainer) : JetPassBaseCoreUserDetails<
        XdEmailUserDetails>(details, container), EmailUserDetails
