package jetbrains.jetpass.api.authority.auth

/**
 * What the hub tells about an access token.
 */
interface TokenInfo
