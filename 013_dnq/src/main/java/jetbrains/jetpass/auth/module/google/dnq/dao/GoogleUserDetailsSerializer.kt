/*
 * Maps Google account details between the API form and stored XdGoogleUserDetails entities.
 * createEntity builds a new entity under a Google module, updateEntity merges later values into an
 * existing one, wrapEntity gives a view backed by the entity, and resolveUserDetails finds an
 * existing entity by module and Google identifier. Spring injects the DAO container, which
 * wrapEntity needs.
 */
package jetbrains.jetpass.auth.module.google.dnq.dao

import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleAuthModule
import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleUserDetails
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleUserDetails
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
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

/** Google accounts of users, known by their Google id within their module. */
@Component
class GoogleUserDetailsSerializer : UserDetailsSerializer<GoogleUserDetails, XdGoogleUserDetails> {
    @Autowired
    @Qualifier("daoContainer")
    lateinit var daoContainer: JetPassDAOContainer

    override val entityType = XdGoogleUserDetails
    override val apiType = GoogleUserDetails::class

    override fun createEntity(item: GoogleUserDetails, setting: XdAuthModule?): XdGoogleUserDetails {
        // isNullOrEmpty also catches a null from a Java implementation despite the non-null type,
        // and an empty identifier is refused the same way.
        if (item.identifier.isNullOrEmpty()) throw ItemNotFoundException("Identifier is required!")
        // A missing setting and a module of another kind end in the same not-found error.
        val module = setting as? XdGoogleAuthModule ?: throw ItemNotFoundException("Auth provider is not found")
        return XdGoogleUserDetails.new(item.identifier, item.email, item.fullName, item.avatar, module)
    }

    /** A value not given stays as it is; the picture follows the one Google gives. */
    override fun updateEntity(xd: XdGoogleUserDetails, item: GoogleUserDetails) {
        // An unchanged name is not written again, and an empty one is stored as null.
        item.fullName?.let { if (it != xd.fullName) xd.fullName = it.ifEmpty { null } }
        item.avatar?.let { xd.createOrUpdateAvatar(it) }
        item.email?.let { xd.createOrUpdateEmailContact(it.email, it.isVerified) }
    }

    override fun wrapEntity(xd: XdGoogleUserDetails) = JetPassGoogleUserDetails(xd, daoContainer)

    override fun resolveUserDetails(item: GoogleUserDetails): GoogleUserDetails? = legacyTransactional {
        // When no Google module is resolved, the lookup ends with null instead of an error.
        val module = ExternalAuthModuleProvider.resolveAuthModule(item.authModule, XdGoogleAuthModule) ?: return@legacyTransactional null
        // Searches only within that module and returns the first entity with the identifier.
        XdGoogleUserDetails.query(XdGoogleUserDetails::authSetting eq module).firstOrNull(XdGoogleUserDetails::identifier eq item.identifier)?.toItem()
    }
}
