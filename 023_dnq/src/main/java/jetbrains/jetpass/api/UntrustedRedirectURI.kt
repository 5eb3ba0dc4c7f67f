package jetbrains.jetpass.api

/**
 * A redirect URI that a service asked for but that is not trusted yet.
 */
interface UntrustedRedirectURI {
    /**
     * The URI as the service asked for it.
     */
    val uri: String
}
