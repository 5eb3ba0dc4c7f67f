/*
 * Maps account service details between the API form and stored XdJBAUserDetails entities, matched
 * by login within a module. createEntity needs a non-empty login and a module of this kind,
 * updateEntity merges the name and email given, wrapEntity returns a view that reads from the
 * entity, and resolveUserDetails finds an existing entity for the login under the resolved module.
 */
package jetbrains.jetpass.auth.module.jba.dnq.dao

import jetbrains.jetpass.auth.module.jba.dnq.xd.XdJBAAuthModule
import jetbrains.jetpass.auth.module.jba.dnq.xd.XdJBAUserDetails
import jetbrains.jetpass.auth.module.jba.rest.client.api.JBAUserDetails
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

/** Accounts at the account service, known by their login within their module. */
@Component
class JBAUserDetailsSerializer : UserDetailsSerializer<JBAUserDetails, XdJBAUserDetails> {
    @Autowired
    @Qualifier("daoContainer")
    lateinit var daoContainer: JetPassDAOContainer

    override val entityType = XdJBAUserDetails
    override val apiType = JBAUserDetails::class

    override fun createEntity(item: JBAUserDetails, setting: XdAuthModule?): XdJBAUserDetails {
        // Null and empty logins are refused with the same error.
        val login = item.login?.takeIf { it.isNotEmpty() } ?: throw ItemNotFoundException("Login is required!")
        val module = setting as? XdJBAAuthModule ?: throw ItemNotFoundException("Auth provider is not found")
        return XdJBAUserDetails.new(login, item.email, item.fullName, module)
    }

    override fun updateEntity(xd: XdJBAUserDetails, item: JBAUserDetails) {
        // A null name leaves the stored one, an empty one clears it to null and an unchanged one
        // is not rewritten; the email is created or updated only when one is given.
        item.fullName?.let { if (it != xd.fullName) xd.fullName = it.ifEmpty { null } }
        item.email?.let { xd.createOrUpdateEmailContact(it.email, it.isVerified) }
    }

    override fun wrapEntity(xd: XdJBAUserDetails): JBAUserDetails =
        object : JetPassBaseUserDetails<XdJBAUserDetails>(xd, daoContainer), JBAUserDetails {
            // Each getter reads inside legacyTransactional, so the wrapper shows the entity's
            // current values rather than a copy taken once.
            override fun getLogin(): String? = legacyTransactional { xd.login }
            override val fullName: String? get() = legacyTransactional { xd.fullName }
        }

    override fun resolveUserDetails(item: JBAUserDetails): JBAUserDetails? = legacyTransactional {
        // When no module of this kind is resolved, the result is null.
        val module = ExternalAuthModuleProvider.resolveAuthModule(item.authModule, XdJBAAuthModule) ?: return@legacyTransactional null
        // Returns only the first entity with that login in the module.
        XdJBAUserDetails.query(XdJBAUserDetails::authSetting eq module).firstOrNull(XdJBAUserDetails::login eq item.login)?.toItem()
    }
}
