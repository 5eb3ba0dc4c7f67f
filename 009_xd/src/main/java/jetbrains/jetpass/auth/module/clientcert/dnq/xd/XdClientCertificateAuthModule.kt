package jetbrains.jetpass.auth.module.clientcert.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.auth.module.dnq.authentication.certificate.X509CertificateCredentials
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdUserCreationAuthModule
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp

/**
 * Logs users in by the client certificate their browser presents: a valid certificate issued by one
 * of the trusted issuers, whose thumbprint the module knows. The email is read from the subject's
 * name part emailRdn.
 */
class XdClientCertificateAuthModule(entity: Entity) : XdUserCreationAuthModule(entity) {
    /**
     * Stored under the entity type name "ClientCertificateAuthSetting". Renaming it would no
     * longer reach the modules already stored.
     */
    companion object : XdUUIDObjectNaturalEntityType<XdClientCertificateAuthModule>("ClientCertificateAuthSetting") {
        const val DEFAULT_EMAIL_RDN = "EMAILADDRESS"

        fun new(name: String?): XdClientCertificateAuthModule = new {
            init(name)
            // A new module reads the email from the EMAILADDRESS part unless someone changes it.
            emailRdn = DEFAULT_EMAIL_RDN
        }
    }

    override val type: String = "Client Certificate"

    /**
     * Required and trimmed, so it is never empty of a value once set.
     */
    var emailRdn by xdRequiredStringProp(trimmed = true)
    /**
     * Deleting the module or an issuer certificate only clears the link. Neither deletes the
     * other.
     */
    val trustedIssuers: XdMutableQuery<XdCertificate> by xdLink0_N(XdCertificate, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)

    override fun getCredentialsType() = X509CertificateCredentials::class.java

    override fun getAuthenticationHandler() = ClientCertificateAuthenticationHandler(this, daoContainer)
}
