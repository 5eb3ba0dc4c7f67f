package jetbrains.jetpass.api.settings

/**
 * The client keys currently blocked after failed logins.
 */
interface BlockedKeys
