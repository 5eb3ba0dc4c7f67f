/*
 * Authenticates one presented X.509 chain for a single client-certificate module. The thumbprint
 * lookup happens only after CertificateValidator accepts the chain. A validation failure becomes
 * an AuthenticationException, while an unknown or disabled certificate yields null.
 */
package jetbrains.jetpass.auth.module.clientcert.dnq.xd

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.certificate.X509CertificateCredentials
import jetbrains.jetpass.core.security.cert.CertificateValidationException
import jetbrains.jetpass.core.security.cert.CertificateValidator
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

/**
 * Checks the presented chain against the module's trusted issuers (the rest of the chain as
 * intermediates) and finds the enabled details of the certificate's thumbprint; null when the module
 * knows no such certificate.
 */
class ClientCertificateAuthenticationHandler(
    private val module: XdClientCertificateAuthModule,
    private val container: JetPassDAOContainer
) : AuthenticationHandler<UserDetails> {

    @Throws(AuthenticationException::class)
    fun authenticate(credentials: X509CertificateCredentials): UserDetails? {
        // An empty chain returns null before any validation.
        val certificate = credentials.chain.firstOrNull() ?: return null
        // The `ne true` test keeps issuers whose disabled flag is false or unset. The stored
        // certificates are turned into Java certificates for the validator.
        val issuers = module.trustedIssuers.filter { it.disabled ne true }.asSequence().map { it.javaCertificate }.toList()
        try {
            // The first certificate is the one validated. The entries after it go in as
            // intermediates, and the module's emailRdn is passed along.
            CertificateValidator.validate(certificate.x509, issuers, credentials.chain.drop(1).map { it.x509 }, module.emailRdn)
        } catch (e: CertificateValidationException) {
            // The error code "client-certificate-invalid" is fixed. The validator's message is
            // kept when it has one.
            throw AuthenticationException("client-certificate-invalid", e.message ?: "Invalid client certificate", e)
        }
        // Disabled details are excluded. The first match is wrapped through the container's
        // user-details DAO.
        return XdClientCertificateUserDetails.find(certificate.thumbprint(), includeDisabled = false, authModule = module)
            .firstOrNull()?.let { container.jetPassUserDetailsDAO.wrapEntity(it) }
    }
}
