package jetbrains.jetpass.api.authority.profile

/**
 * An email address of a user.
 */
interface EmailContact : Contact {
    /**
     * May be null even where the contact exists.
     */
    val email: String?
}
