/*
 * Exposes a persisted SAML auth module entity through the SamlAuthModule interface. Every getter
 * opens a legacyTransactional block, reads one field or derived URL from the wrapped xd entity and
 * returns it. Linked key and user entities are turned into DAO objects through the container's key
 * store and user DAOs.
 */
package jetbrains.jetpass.auth.module.saml.dnq.dao

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.ssl.KeyStore
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.saml.dnq.persistence.XdSamlAuthModule
import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlAuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.wrap
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.dao.dnq.authModule.JetPassExternalAuthModule
import jetbrains.jetpass.dnq.legacyTransactional

class JetPassSamlAuthModule(xdModule: XdSamlAuthModule, container: JetPassDAOContainer) :
    JetPassExternalAuthModule<XdSamlAuthModule>(xdModule, container),
    SamlAuthModule {

    override fun getSpEntityId(): String = legacyTransactional { xd.spEntityId }

    /**
     * Built on each access from the auth URL that AuthUrl.CURRENT_AUTH_URL holds at call time, so
     * it is not stored and can differ between calls.
     */
    val ascUrl: String
        get() = legacyTransactional { xd.getAcsUrl(AuthUrl.CURRENT_AUTH_URL.get()) }

    /**
     * Derived the same way as ascUrl, from the auth URL current at the call.
     */
    val spMetadataUrl: String
        get() = legacyTransactional { xd.getSpMetadataUrl(AuthUrl.CURRENT_AUTH_URL.get()) }

    override fun getIdpEntityId(): String = legacyTransactional { xd.idpEntityId }

    /**
     * Null when the entity has no key, and also when wrapIfCanReadOrNull returns null for it.
     */
    override fun getKeyStore(): KeyStore? = legacyTransactional {
        xd.key?.wrapIfCanReadOrNull(container.jetPassKeyStoreDAO)
    }

    override fun getCertificateFingerprintAlgorithm(): String = legacyTransactional {
        xd.certificateFingerprintAlgorithm
    }

    /**
     * Null when no contact user is set; otherwise the linked entity is wrapped by the user DAO.
     */
    override fun getContactUser(): User? = legacyTransactional { xd.contactUser?.wrap(container.jetPassUserDAO) }

    override fun getCertificateFingerprint(): String = legacyTransactional { xd.certificateFingerprint }

    override fun getLoginAttributeName(): String? = legacyTransactional { xd.loginAttributeName }
    override fun getFirstNameAttributeName(): String? = legacyTransactional { xd.firstNameAttributeName }

    override fun getLastNameAttributeName(): String? = legacyTransactional { xd.lastNameAttributeName }

    override fun getFullNameAttributeName(): String? = legacyTransactional { xd.fullNameAttributeName }

    override fun getEmailAttributeName(): String? = legacyTransactional { xd.emailAttributeName }

    override fun isEmailVerified(): Boolean = legacyTransactional { xd.isEmailVerified }

    override fun getIconUrl(): String? = legacyTransactional { xd.iconURI }
}
