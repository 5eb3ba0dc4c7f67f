package jetbrains.jetpass.api.authority.auth

import jetbrains.jetpass.api.Service

/**
 * A refresh token issued to a user for a set of services.
 */
interface RefreshToken {
    val id: String
    /**
     * Holds Service items, not scope strings.
     */
    val scope: Iterable<Service>
}
