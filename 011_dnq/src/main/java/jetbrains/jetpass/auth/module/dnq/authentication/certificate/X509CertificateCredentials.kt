/*
 * Pairs a chain of X509 client certificates with a login context to form certificate credentials
 * for authentication.
 */
package jetbrains.jetpass.auth.module.dnq.authentication.certificate

import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.auth.module.dnq.authentication.CertificateCredentials

class X509CertificateCredentials(chain: List<X509ClientCertificate>, context: LoginContext)
    : CertificateCredentials<X509ClientCertificate>(chain, context)
