package jetbrains.jetpass.auth.module.dnq.authentication

/**
 * Where the login pages of the request that shows or runs a login are; the login page passes it to
 * the modules.
 */
interface AuthUrl
