/*
 * Converts between API email user details and stored email user detail entities for the core auth
 * module, plugging into the base serializer through its entity and API type fields. createEntity
 * builds a new entity from an item's email. wrapEntity gives an entity a DAO-backed view.
 * resolveUserDetails runs inside a transaction and finds an existing entity whose email contact
 * matches, preferring one tied to the item's origin service.
 */
package jetbrains.jetpass.auth.module.core.dnq.dao

import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.auth.module.core.dnq.details.JetPassEmailUserDetails
import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.auth.module.core.rest.client.api.EmailUserDetails
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.query

import kotlin.reflect.KClass

import org.springframework.stereotype.Component

@Component
internal class EmailUserDetailsSerializer : BaseUserDetailsSerializer<EmailUserDetails, XdEmailUserDetails>() {
    override val entityType: XdEmailUserDetails.Companion = XdEmailUserDetails

    override val apiType: KClass<EmailUserDetails> = EmailUserDetails::class

    @Throws(DataAccessException::class)
    override fun createEntity(item: EmailUserDetails, setting: XdAuthModule?) = with(item) {
        // A missing email fails with EmptyFieldException naming the email field, before any entity
        // is created.
        val e = email ?: throw EmptyFieldException(EmailContact::class.simpleName, "email")
        // The setting argument is not used; new details are always bound to the core auth module
        // instance.
        XdEmailUserDetails.new(e, XdCoreAuthModule.instance)
    }

    override fun wrapEntity(xd: XdEmailUserDetails): JetPassEmailUserDetails =
        JetPassEmailUserDetails(xd, daoContainer)

    override fun resolveUserDetails(item: EmailUserDetails): EmailUserDetails? = legacyTransactional {
        val os = item.originService?.let { XdService.resolve(it.id) }
        // The item's email must be non-null here; unlike createEntity, a null email fails with a
        // NullPointerException rather than EmptyFieldException.
        val value = item.email!!.email
        val node = (XdEmailContact::email eq value)
        val xdUserDetails = XdEmailUserDetails.query(XdEmailUserDetails::email matches node)
        // Prefer details bound to the same origin service, otherwise take any match
        val xd = if (os != null) {
            xdUserDetails.firstOrNull(XdEmailUserDetails::originService eq os) ?: xdUserDetails.firstOrNull()
        } else {
            xdUserDetails.firstOrNull()
        }
        // Yields null when no stored details have a contact with this email.
        xd?.toItem()
    }
}
