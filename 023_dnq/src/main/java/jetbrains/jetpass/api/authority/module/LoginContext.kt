package jetbrains.jetpass.api.authority.module

/**
 * The circumstances of a login request.
 */
interface LoginContext
