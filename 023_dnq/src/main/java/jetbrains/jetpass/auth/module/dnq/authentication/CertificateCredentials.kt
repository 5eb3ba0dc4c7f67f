package jetbrains.jetpass.auth.module.dnq.authentication

import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.api.authority.module.LoginContext

/**
 * The client certificate chain a browser presented, the user's own certificate first.
 */
abstract class CertificateCredentials<out C>(val chain: List<C>, val context: LoginContext) : Credentials
