/*
 * Converts Jira user details between the REST client form and the stored entity form, as a Spring
 * component. createEntity makes a new entity tied to a Jira auth module. updateEntity copies the
 * non-null fields onto an entity. wrapEntity pairs an entity with the injected DAO container.
 * resolveUserDetails finds a stored match by login and auth module inside a transaction.
 */
package jetbrains.jetpass.auth.module.jira.dnq.dao

import jetbrains.jetpass.auth.module.jira.dnq.xd.XdJiraAuthModule
import jetbrains.jetpass.auth.module.jira.dnq.xd.XdJiraUserDetails
import jetbrains.jetpass.auth.module.jira.rest.client.api.JiraUserDetails
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.details.UserDetailsSerializer
import jetbrains.jetpass.dao.dnq.authModule.ExternalAuthModuleProvider
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.util.isDefined

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
open class JiraUserDetailsSerializer : UserDetailsSerializer<JiraUserDetails, XdJiraUserDetails> {

    /**
     * Spring sets this after construction, so wrapEntity fails if called before injection.
     */
    @Autowired
    @Qualifier("daoContainer")
    lateinit var daoContainer: JetPassDAOContainer


    override val entityType = XdJiraUserDetails

    override val apiType = JiraUserDetails::class


    override fun createEntity(item: JiraUserDetails, setting: XdAuthModule?): XdJiraUserDetails {
        if (item.login.isNullOrEmpty()) throw ItemNotFoundException("Login is required!")
        // A null setting and a module of another type both throw here.
        val authModule = setting as? XdJiraAuthModule ?: throw ItemNotFoundException("Auth provider is not found")
        return XdJiraUserDetails.new(item.login!!, item.email, authModule)
    }


    override fun updateEntity(xd: XdJiraUserDetails, item: JiraUserDetails) {
        // Writes only when the field is unset or differs, so an unchanged login causes no write. A
        // null login leaves the stored value untouched.
        item.login?.let { if (!xd.isDefined(XdJiraUserDetails::class.java, XdJiraUserDetails::login) || it != xd.login) xd.login = it }
        item.fullName?.let { if (!xd.isDefined(XdJiraUserDetails::class.java, XdJiraUserDetails::fullName) || it != xd.fullName) xd.fullName = it }
        // The email and its verified flag go through the entity's contact helper.
        item.email?.let {xd.createOrUpdateEmailContact(it.email, it.isVerified) }
    }

    override fun wrapEntity(xd: XdJiraUserDetails): JetPassJiraUserDetails {
        return JetPassJiraUserDetails(xd, daoContainer)
    }

    override fun resolveUserDetails(item: JiraUserDetails): JiraUserDetails? {
        return legacyTransactional {
            // An unresolvable auth module returns null from the whole block, skipping the query.
            val jiraAuthSetting = ExternalAuthModuleProvider.resolveAuthModule(item.authModule, XdJiraAuthModule.Companion) ?: return@legacyTransactional null
            // Returns the first entity matching both login and module, or null when none matches.
            XdJiraUserDetails.all().firstOrNull((XdJiraUserDetails::login eq item.login) and (XdJiraUserDetails::authSetting eq jiraAuthSetting))?.toItem()
        }
    }


}
