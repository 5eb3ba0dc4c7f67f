package jetbrains.jetpass.api.authority.module

/**
 * What a user presents to an auth module to log in.
 */
interface Credentials
