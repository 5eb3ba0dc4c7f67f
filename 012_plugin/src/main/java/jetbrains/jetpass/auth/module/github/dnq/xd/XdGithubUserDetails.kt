/*
 * Stores a user's GitHub account as the details entity of a GitHub module, with the GitHub login
 * kept in the inherited login field and the full name beside it.
 */
package jetbrains.jetpass.auth.module.github.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.xdStringProp

/** A user's GitHub account: the login there (kept in login) and the name. */
class XdGithubUserDetails(entity: Entity) : XdBaseUserDetails(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdGithubUserDetails>("GithubUserDetails") {
        fun new(login: String, email: EmailContact?, fullName: String?, module: XdGithubAuthModule): XdGithubUserDetails = new {
            init(module, email, false)
            this.login = login
            this.fullName = fullName
        }
    }

    /**
     * Trimmed when stored, so spaces around a name from GitHub are dropped.
     */
    override var fullName by xdStringProp(trimmed = true)
}
