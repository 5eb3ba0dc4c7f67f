package jetbrains.jetpass.api.authority.profile

/**
 * A way to reach a user; null verified means it is not known whether it was verified.
 */
interface Contact {
    /**
     * Check for null before treating the value as false.
     */
    val isVerified: Boolean?
}
