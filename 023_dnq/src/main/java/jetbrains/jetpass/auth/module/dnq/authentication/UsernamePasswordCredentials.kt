package jetbrains.jetpass.auth.module.dnq.authentication

import jetbrains.jetpass.api.authority.module.Credentials

/**
 * A username (a login or an email address) and password typed on the login page, with the service
 * the user logs in to.
 */
class UsernamePasswordCredentials(val username: String, val password: String, val serviceId: String?) : Credentials
