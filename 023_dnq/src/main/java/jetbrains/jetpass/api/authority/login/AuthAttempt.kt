package jetbrains.jetpass.api.authority.login

/**
 * One login attempt made while looking for the accounts of a user.
 */
interface AuthAttempt
