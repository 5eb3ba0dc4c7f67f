package jetbrains.jetpass.api.authority.profile

/**
 * A Jabber address of a user.
 */
interface JabberContact : Contact {
    /**
     * May be null even where the contact exists.
     */
    val jabber: String?
}
