package jetbrains.jetpass.api.settings

/**
 * A client key (such as an address) blocked after too many failed logins.
 */
interface BlockedKey
