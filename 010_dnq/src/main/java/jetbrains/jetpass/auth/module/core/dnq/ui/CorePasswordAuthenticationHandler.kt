/*
 * Turns username and password credentials into user details. XdPasswordUserDetails.login receives
 * the username, password and service id; a null result is returned as null, and any other result
 * is wrapped by the container's jetPassUserDetailsDAO. AuthenticationException is declared for
 * callers.
 */
package jetbrains.jetpass.auth.module.core.dnq.ui

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.PasswordAuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails

class CorePasswordAuthenticationHandler constructor(
        private val container: JetPassDAOContainer
) : PasswordAuthenticationHandler<UserDetails> {
    @Throws(AuthenticationException::class)
    override fun authenticate(credentials: UsernamePasswordCredentials): UserDetails? =
            XdPasswordUserDetails.login(
                    credentials.username, credentials.password, credentials.serviceId
            )?.let { container.jetPassUserDetailsDAO.wrapEntity(it) }
}
