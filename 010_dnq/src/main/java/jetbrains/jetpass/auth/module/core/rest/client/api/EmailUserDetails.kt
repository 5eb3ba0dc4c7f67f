package jetbrains.jetpass.auth.module.core.rest.client.api

/**
 * Password login by the email address.
 */
interface EmailUserDetails : BaseCoreUserDetails
