/*
 * Converts OpenID user details between the REST item and the stored XdOpenIDUserDetails entity.
 * Creation validates the item and binds the entity to an OpenID auth module, while updates copy
 * only the item's non-null fields. Lookup runs in a transaction and searches only within the
 * item's resolved module. Wrapping pairs an entity with the Spring-injected DAO container.
 */
package jetbrains.jetpass.auth.module.openid.dnq.dao

import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDAuthModule
import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDUserDetails
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDUserDetails
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.details.UserDetailsSerializer
import jetbrains.jetpass.dao.dnq.authModule.ExternalAuthModuleProvider
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

import kotlin.reflect.KClass

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class OpenIDUserDetailsSerializer : UserDetailsSerializer<OpenIDUserDetails, XdOpenIDUserDetails> {

    /**
     * Spring injects this after construction, and wrapEntity reads it, so calling wrapEntity
     * before injection throws UninitializedPropertyAccessException.
     */
    @Autowired
    @Qualifier("daoContainer")
    lateinit var daoContainer: JetPassDAOContainer

    override val entityType = XdOpenIDUserDetails
    override val apiType: KClass<OpenIDUserDetails> = OpenIDUserDetails::class

    override fun createEntity(item: OpenIDUserDetails, setting: XdAuthModule?): XdOpenIDUserDetails {
        // Both null and empty identifiers are rejected here, so the !! below cannot fail.
        if (item.identifier.isNullOrEmpty()) {
            throw ItemNotFoundException("Identifier is required!")
        }

        // A null setting also fails the is-check and reaches the exception.
        val openIDAuthModule =
            if (setting is XdOpenIDAuthModule) {
                setting
            } else {
                throw ItemNotFoundException("Auth provider is not found")
            }
        return XdOpenIDUserDetails.new(item.identifier!!, item.email, item.fullName, null, openIDAuthModule)
    }

    override fun updateEntity(xd: XdOpenIDUserDetails, item: OpenIDUserDetails): Unit = with(xd) {
        // A null field means leave the stored value unchanged, so an item carrying only an email
        // updates just the contact.
        item.identifier?.let { identifier = it }
        // an empty full name clears the stored value
        item.fullName?.let { fullName = it.ifEmpty { null } }
        item.email?.let {
            createOrUpdateEmailContact(it.email, it.isVerified)
        }
    }

    override fun resolveUserDetails(item: OpenIDUserDetails): OpenIDUserDetails? = legacyTransactional {
        // If the item's module does not resolve to an OpenID module, the method returns null
        // without querying.
        val xdModule =
            ExternalAuthModuleProvider.resolveAuthModule(item.authModule, XdOpenIDAuthModule)
                ?: return@legacyTransactional null
        // An identifier match wins, and the stored email address is tried only when no identifier
        // matches and the item carries an email.
        val myDetails = XdOpenIDUserDetails.query(XdOpenIDUserDetails::authSetting eq xdModule)
        (myDetails.firstOrNull(XdOpenIDUserDetails::identifier eq item.identifier)
            ?: item.email?.email?.let {
                myDetails.firstOrNull(
                    XdOpenIDUserDetails::email.matches(
                        XdEmailContact::email.getDBName() eq it
                    )
                )
            })
            ?.toItem()
    }

    override fun wrapEntity(xd: XdOpenIDUserDetails) =
        JetPassOpenIDUserDetails(xd, daoContainer)
}
