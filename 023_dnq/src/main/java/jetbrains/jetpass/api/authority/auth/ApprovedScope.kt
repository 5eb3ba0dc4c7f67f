package jetbrains.jetpass.api.authority.auth

/**
 * A set of services that a user allowed a client to access.
 */
interface ApprovedScope {
    /**
     * The approval is referred to by this id only; its services are not listed here.
     */
    val id: String
}
