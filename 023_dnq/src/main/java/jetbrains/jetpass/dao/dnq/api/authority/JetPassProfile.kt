/*
 * Exposes a stored user profile as the Profile interface, with every getter running in a new DAO
 * transaction through the private transaction helper. The contact and locale getters ask for a
 * full read, so they return null unless the security check cached in isFull allows reading the
 * profile's user. The avatar getter needs no such check.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.api.authority.Profile
import jetbrains.jetpass.api.authority.profile.Avatar
import jetbrains.jetpass.api.settings.Locale
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.profile.JetPassBaseAvatar
import jetbrains.jetpass.dao.dnq.api.authority.profile.JetPassDefaultAvatar
import jetbrains.jetpass.dao.dnq.api.authority.profile.JetPassEmailContact
import jetbrains.jetpass.dao.dnq.api.authority.profile.JetPassJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import jetbrains.jetpass.locale.LocaleContainer
import jetbrains.jetpass.spring.bean

private val localeManager: LocaleContainer by bean("localeManager")

class JetPassProfile(val xdProfile: XdProfile, val container: JetPassDAOContainer) : Profile {
    // Whether the full profile of the user may be read
    val isFull: Boolean by lazy {
        // Worked out on first use and then kept for the life of this object, so a later permission
        // change is not seen by the same instance.
        container.jetPassUserDAO.security.canRead(xdProfile.user, true)
    }

    override val avatar: Avatar?
        get() = transaction {
            // The default avatar for the user is used when the profile has no avatar or when
            // toAvatar returns null.
            xdProfile.avatar
                    ?.let { JetPassBaseAvatar.toAvatar(it, container) }
                    ?: JetPassDefaultAvatar(xdProfile.user)
        }

    override val email: JetPassEmailContact?
        get() = transaction(true) {
            xdProfile.email?.let { JetPassEmailContact(it) }
        }

    override val unverifiedEmail: JetPassEmailContact?
        get() = transaction(true) {
            xdProfile.unverifiedEmail?.let { JetPassEmailContact(it) }
        }

    override val jabber: JetPassJabberContact?
        get() = transaction(true) {
            xdProfile.jabber?.let { JetPassJabberContact(it) }
        }

    override val locale: Locale?
        get() = transaction(true) {
            // The profile's own locale tag wins; a profile with none gets the locale from the
            // public settings instance.
            localeManager.fromTagNullable(xdProfile.locale ?: XdPublicSettings.getInstance().locale)
        }

    // Yields null when a full read is required but not permitted
    private fun <T> transaction(isFullReadRequired: Boolean = false, eval: (TransientStoreSession) -> T): T?
            = daoTransaction(container, false) { txn ->
        if (isFullReadRequired && !isFull) {
            // Callers cannot tell this refusal apart from a value that is simply absent.
            null
        } else {
            // The session is passed to eval, though the getters shown here do not use it.
            eval(txn)
        }
    }
}
