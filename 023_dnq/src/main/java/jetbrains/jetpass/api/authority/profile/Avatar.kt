package jetbrains.jetpass.api.authority.profile

/**
 * The picture of a user.
 */
interface Avatar {
    /**
     * May be null; the subtype tells where the picture comes from.
     */
    val url: String?
}
