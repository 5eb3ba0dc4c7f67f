/*
 * Converts between SAML user-detail API objects and their stored entities. It creates an entity
 * bound to a SAML auth module, copies changed fields onto an existing entity, finds stored details
 * by auth module and nameId, and wraps entities for the DAO layer. Lookups run inside
 * legacyTransactional. wrapEntity uses daoContainer, which Spring injects as a lateinit field.
 */
package jetbrains.jetpass.auth.module.saml.dnq.dao

import jetbrains.jetpass.auth.module.saml.dnq.persistence.XdSamlAuthModule
import jetbrains.jetpass.auth.module.saml.dnq.persistence.XdSamlUserDetails
import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlUserDetails
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.details.UserDetailsSerializer
import jetbrains.jetpass.dao.dnq.authModule.ExternalAuthModuleProvider
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.isDefined

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

import kotlin.reflect.KClass

@Component
class SamlUserDetailsSerializer : UserDetailsSerializer<SamlUserDetails, XdSamlUserDetails> {
    @Autowired
    @Qualifier("daoContainer")
    lateinit var daoContainer: JetPassDAOContainer

    override val entityType = XdSamlUserDetails

    override val apiType: KClass<SamlUserDetails> = SamlUserDetails::class

    override fun createEntity(item: SamlUserDetails, setting: XdAuthModule?): XdSamlUserDetails {
        // A setting that is not an XdSamlAuthModule, null included, fails with
        // ItemNotFoundException, so details are never created under another kind of module.
        val samlAuthProvider = setting as? XdSamlAuthModule
                ?: throw ItemNotFoundException("Auth provider is not found")
        return XdSamlUserDetails.new(item.email, item.nameId, item.fullName, samlAuthProvider)
    }

    override fun updateEntity(xd: XdSamlUserDetails, item: SamlUserDetails) {
        // A null field in the item leaves the stored value untouched. A field is written only when
        // it was never set or when it differs, which avoids redundant writes.
        item.nameId?.let {
            if (!xd.isDefined(XdSamlUserDetails::nameId) || it != xd.nameId)
                xd.nameId = it
        }
        // empty login and full name are stored as null
        item.login?.let {
            if (!xd.isDefined(XdSamlUserDetails::login) || it != xd.login)
                xd.login = if (it.isEmpty()) null else it
        }
        item.fullName?.let {
            if (!xd.isDefined(XdSamlUserDetails::fullName) || it != xd.fullName)
                xd.fullName = if (it.isEmpty()) null else it
        }
        // Email is stored as a contact with its verification flag, not assigned as a plain field.
        item.email?.let {
            xd.createOrUpdateEmailContact(it.email, it.isVerified)
        }
    }

    override fun resolveUserDetails(item: SamlUserDetails): SamlUserDetails? = legacyTransactional {
        // An auth module that does not resolve to a SAML module gives null rather than an error.
        val xdModule = ExternalAuthModuleProvider.resolveAuthModule(item.authModule, XdSamlAuthModule)
                ?: return@legacyTransactional null

        val myDetails = XdSamlUserDetails.query(XdSamlUserDetails::authSetting eq xdModule)

        // A null nameId gives null. Otherwise the first entity of this module whose nameId column
        // matches is converted back to an item, or null if none matches.
        return@legacyTransactional item.nameId?.let { nameId ->
            myDetails.firstOrNull(XdSamlUserDetails::nameId.getDBName(XdSamlUserDetails::class) eq nameId)?.toItem()
        }
    }

    override fun wrapEntity(xd: XdSamlUserDetails): JetPassSamlUserDetails = JetPassSamlUserDetails(xd, daoContainer)
}
