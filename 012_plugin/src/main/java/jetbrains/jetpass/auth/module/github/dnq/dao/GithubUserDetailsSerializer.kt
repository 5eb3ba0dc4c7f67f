/*
 * Converts between the REST view of a user's GitHub details and the stored entity. createEntity
 * requires a login and a GitHub module. updateEntity merges the full name and email, and
 * wrapEntity gives a view that reads the entity in a transaction on each call. resolveUserDetails
 * finds existing details by login within the resolved module.
 */
package jetbrains.jetpass.auth.module.github.dnq.dao

import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubAuthModule
import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubUserDetails
import jetbrains.jetpass.auth.module.github.rest.client.api.GithubUserDetails
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassBaseUserDetails
import jetbrains.jetpass.dao.dnq.api.authority.details.UserDetailsSerializer
import jetbrains.jetpass.dao.dnq.authModule.ExternalAuthModuleProvider
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

/** GitHub accounts of users, known by their GitHub login within their module. */
@Component
class GithubUserDetailsSerializer : UserDetailsSerializer<GithubUserDetails, XdGithubUserDetails> {
    @Autowired
    @Qualifier("daoContainer")
    lateinit var daoContainer: JetPassDAOContainer

    override val entityType = XdGithubUserDetails
    override val apiType = GithubUserDetails::class

    override fun createEntity(item: GithubUserDetails, setting: XdAuthModule?): XdGithubUserDetails {
        // A null login and an empty one both fail here, reported as ItemNotFoundException.
        val login = item.login?.takeIf { it.isNotEmpty() } ?: throw ItemNotFoundException("Login is required!")
        // The setting must be a GitHub module; null or any other module type fails.
        val module = setting as? XdGithubAuthModule ?: throw ItemNotFoundException("Auth provider is not found")
        return XdGithubUserDetails.new(login, item.email, item.fullName, module)
    }

    override fun updateEntity(xd: XdGithubUserDetails, item: GithubUserDetails) {
        // A null full name keeps the stored one, and an empty string clears it to null. Equal
        // values are not rewritten.
        item.fullName?.let { if (it != xd.fullName) xd.fullName = it.ifEmpty { null } }
        // A null email leaves the contact as it is; otherwise the contact is created or updated
        // along with its verified flag.
        item.email?.let { xd.createOrUpdateEmailContact(it.email, it.isVerified) }
    }

    override fun wrapEntity(xd: XdGithubUserDetails): GithubUserDetails =
        object : JetPassBaseUserDetails<XdGithubUserDetails>(xd, daoContainer), GithubUserDetails {
            override fun getLogin(): String? = legacyTransactional { xd.login }
            override val fullName: String? get() = legacyTransactional { xd.fullName }
        }

    override fun resolveUserDetails(item: GithubUserDetails): GithubUserDetails? = legacyTransactional {
        val module = ExternalAuthModuleProvider.resolveAuthModule(item.authModule, XdGithubAuthModule) ?: return@legacyTransactional null
        // An unresolved module has already returned null. This line returns the first details of
        // that module whose login equals the item's, or null.
        XdGithubUserDetails.query(XdGithubUserDetails::authSetting eq module).firstOrNull(XdGithubUserDetails::login eq item.login)?.toItem()
    }
}
