/*
 * Groups a user's avatar, contacts and locale into one view, with every part optional.
 */
package jetbrains.jetpass.api.authority

import jetbrains.jetpass.api.authority.profile.Avatar
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.api.authority.profile.JabberContact
import jetbrains.jetpass.api.settings.Locale

/**
 * The personal data of a user.
 */
interface Profile {
    /**
     * Any of DefaultAvatar, GRAvatar or URLAvatar may be returned, and its url may still be null.
     */
    val avatar: Avatar?
    val email: EmailContact?
    val unverifiedEmail: EmailContact?
    val jabber: JabberContact?
    val locale: Locale?
}
