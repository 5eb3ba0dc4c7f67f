/*
 * Converts between the REST view of a user's client-certificate details and the stored entity.
 * createEntity checks the input, stores the thumbprint lowercased and then applies the rest
 * through updateEntity. wrapEntity returns a live view whose getters each read the entity inside a
 * transaction. resolveUserDetails finds the stored record by the lowercased thumbprint within the
 * resolved module, so "AB12" and "ab12" name the same record.
 */
package jetbrains.jetpass.auth.module.clientcert.dnq.plugin

import jetbrains.jetpass.auth.module.clientcert.dnq.xd.XdClientCertificateAuthModule
import jetbrains.jetpass.auth.module.clientcert.dnq.xd.XdClientCertificateUserDetails
import jetbrains.jetpass.auth.module.clientcert.rest.client.api.ClientCertificateUserDetails
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassBaseUserDetails
import jetbrains.jetpass.dao.dnq.api.authority.details.UserDetailsSerializer
import jetbrains.jetpass.dao.dnq.authModule.ExternalAuthModuleProvider
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.query.firstOrNull
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

/** A user's client certificates, known by their thumbprints within their module. */
@Component
class ClientCertificateUserDetailsSerializer : UserDetailsSerializer<ClientCertificateUserDetails, XdClientCertificateUserDetails> {
    @Autowired
    @Qualifier("daoContainer")
    lateinit var daoContainer: JetPassDAOContainer

    override val entityType = XdClientCertificateUserDetails
    override val apiType = ClientCertificateUserDetails::class

    override fun createEntity(item: ClientCertificateUserDetails, setting: XdAuthModule?): XdClientCertificateUserDetails {
        // A null thumbprint and an empty one both fail here, reported as ItemNotFoundException.
        val thumbprint = item.thumbprint?.takeIf { it.isNotEmpty() } ?: throw ItemNotFoundException("Thumbprint is required!")
        // The setting must be a client-certificate module; null or any other module type fails.
        val module = setting as? XdClientCertificateAuthModule ?: throw ItemNotFoundException("Auth provider is not found")
        // updateEntity runs right after creation so that the common name set on create follows the
        // same rules as on update.
        return XdClientCertificateUserDetails.new(thumbprint.lowercase(), item.email, module).also { updateEntity(it, item) }
    }

    override fun updateEntity(xd: XdClientCertificateUserDetails, item: ClientCertificateUserDetails) {
        // A null common name keeps the stored one, and an empty string clears it to null. The
        // write is skipped when the value is unchanged.
        item.commonName?.let { if (it != xd.commonName) xd.commonName = it.ifEmpty { null } }
        item.email?.let { xd.createOrUpdateEmailContact(it.email, it.isVerified) }
    }

    override fun wrapEntity(xd: XdClientCertificateUserDetails): ClientCertificateUserDetails =
        object : JetPassBaseUserDetails<XdClientCertificateUserDetails>(xd, daoContainer), ClientCertificateUserDetails {
            override fun getThumbprint(): String = legacyTransactional { xd.thumbprint }
            override fun getCommonName(): String? = legacyTransactional { xd.commonName }
        }

    override fun resolveUserDetails(item: ClientCertificateUserDetails): ClientCertificateUserDetails? = legacyTransactional {
        val module = ExternalAuthModuleProvider.resolveAuthModule(item.authModule, XdClientCertificateAuthModule)
        // The non-local return makes an unresolved module yield null before any query runs; a null
        // thumbprint also yields null.
        item.thumbprint?.let { XdClientCertificateUserDetails.find(it.lowercase(), authModule = module ?: return@legacyTransactional null).firstOrNull()?.toItem() }
    }
}
