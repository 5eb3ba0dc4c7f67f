/*
 * Read-only API view over a password-based user entity. Every getter opens legacyTransactional and
 * reads xd again, so no value is cached between calls. The password getter always returns null.
 */
package jetbrains.jetpass.auth.module.core.dnq.details

import jetbrains.jetpass.auth.module.core.rest.client.api.BaseCoreUserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassService
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassBaseUserDetails
import jetbrains.jetpass.dao.dnq.api.authority.profile.JetPassJabberContact
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails

abstract class JetPassBaseCoreUserDetails<XD : XdPasswordUserDetails>(details: XD, container: JetPassDAOContainer) : JetPassBaseUserDetails<XD>(
        details, container
), BaseCoreUserDetails {
    override val password: Nothing?
        get() = null

    override val isPasswordChangeRequired: Boolean
        get() = legacyTransactional { xd.passwordChangeRequired }

    /**
     * The jabber contact and the origin service are wrapped only when present and are null
     * otherwise.
     */
    override val jabber: JetPassJabberContact?
        get() = legacyTransactional { xd.jabber?.let { JetPassJabberContact(it) } }
    override val originService: JetPassService?
        get() = legacyTransactional { xd.originService?.let { JetPassService(it, container) } }
}
