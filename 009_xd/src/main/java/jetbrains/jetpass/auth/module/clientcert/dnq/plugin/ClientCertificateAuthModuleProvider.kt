/*
 * Connects the REST type ClientCertificateAuthModule to its stored entity,
 * XdClientCertificateAuthModule, as a Spring component. createEntity makes the entity from the
 * name alone, and wrapEntity exposes it as the API type, reading each field inside
 * legacyTransactional. updateEntity copies the base fields, the email RDN and, for JSON input, the
 * trusted issuer certificates. tryResolve gives a certificate login the stored user details.
 */
package jetbrains.jetpass.auth.module.clientcert.dnq.plugin

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.auth.module.clientcert.dnq.xd.XdClientCertificateAuthModule
import jetbrains.jetpass.auth.module.clientcert.rest.client.api.ClientCertificateAuthModule
import jetbrains.jetpass.auth.module.clientcert.rest.client.json.ClientcertificateauthmoduleJSON
import jetbrains.jetpass.auth.module.dnq.authentication.ResolveResult
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassUserDetailsDAO
import jetbrains.jetpass.dao.dnq.api.authority.module.BaseAuthModuleProvider
import jetbrains.jetpass.dao.dnq.api.authority.module.JetPassBaseAuthModule
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

/**
 * The two type members tell the base provider which API type and which entity type this provider
 * handles.
 */
@Component
class ClientCertificateAuthModuleProvider : BaseAuthModuleProvider<ClientCertificateAuthModule, XdClientCertificateAuthModule>() {
    override val apiType: Class<ClientCertificateAuthModule> get() = ClientCertificateAuthModule::class.java
    override val entityType get() = XdClientCertificateAuthModule

    override fun createEntity(item: ClientCertificateAuthModule) = XdClientCertificateAuthModule.new(item.name)

    /**
     * Each getter opens its own legacyTransactional block, so the values are read from the entity
     * on every call rather than copied once.
     */
    override fun wrapEntity(xd: XdClientCertificateAuthModule): ClientCertificateAuthModule =
        object : JetPassBaseAuthModule<XdClientCertificateAuthModule>(xd, container), ClientCertificateAuthModule {
            override fun getEmailRdn(): String = legacyTransactional { xd.emailRdn }
            override fun isAllowedCreateNewUsers(): Boolean = legacyTransactional { xd.isAllowedCreateNewUsers }
        }

    /**
     * The base fields are updated first. An empty emailRdn is turned into null before it is passed
     * to setIfNotNull.
     */
    override fun updateEntity(xd: XdClientCertificateAuthModule, item: ClientCertificateAuthModule) {
        super.updateEntity(xd, item)
        // Trusted issuers are replaced only when the item is JSON and the list is non-null;
        // otherwise the stored list stays as it is.
        xd.setIfNotNull(XdClientCertificateAuthModule::emailRdn, item.emailRdn?.ifEmpty { null })
        (item as? ClientcertificateauthmoduleJSON)?.trustedIssuers?.let { issuers ->
            xd.trustedIssuers.clear()
            // An issuer is matched to an existing certificate by name, and that certificate's data
            // is replaced only when new data comes with it. Sending A with null data keeps A's
            // stored data; an unknown name creates a new certificate.
            issuers.forEach { xd.trustedIssuers.add(XdCertificate.query(XdCertificate::name eq it.name).firstOrNull()?.apply { it.data?.let { issuerData -> data = issuerData } } ?: XdCertificate.new { name = it.name; data = it.data }) }
        }
    }

    /** A certificate logs in to the details that have its thumbprint; the login is recorded on them. */
    override fun tryResolve(dao: JetPassUserDetailsDAO, authSettings: XdClientCertificateAuthModule, details: UserDetails, data: LoginContext): ResolveResult {
        // The details are looked up by id, and access records the login context on them before the
        // stored entity is returned.
        val persistedDetails = dao.resolve(details.id)
        persistedDetails.access(data)
        return ResolveResult.UserDetails(persistedDetails.entity)
    }
}
