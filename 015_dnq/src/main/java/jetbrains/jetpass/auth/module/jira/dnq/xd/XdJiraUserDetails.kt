/*
 * Persisted entity for a Jira user's details, storing login and full name as trimmed string
 * properties on top of the base user details.
 */
package jetbrains.jetpass.auth.module.jira.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.xdStringProp

class XdJiraUserDetails(entity: Entity) : XdBaseUserDetails(entity) {
    /**
     * The login is given on creation; fullName may be absent.
     */
    override var login: String? by xdStringProp(trimmed = true)
    /**
     * The positional true is the trimmed flag, as named for login.
     */
    override var fullName by xdStringProp(true)

    companion object : XdUUIDObjectNaturalEntityType<XdJiraUserDetails>("JiraUserDetails") {
        // init receives the module, the email and true before login is set.
        fun new(login: String?, email: EmailContact?, authModule: XdJiraAuthModule?) : XdJiraUserDetails {
            // A null login leaves the property unset.
            return XdJiraUserDetails.new { init(authModule, email, true); login?.let { this.login = it } }
        }
    }
}
