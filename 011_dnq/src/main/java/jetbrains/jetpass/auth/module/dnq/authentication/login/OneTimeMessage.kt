package jetbrains.jetpass.auth.module.dnq.authentication.login

/**
 * A message the login page shows once, after a redirect.
 */
open class OneTimeMessage
