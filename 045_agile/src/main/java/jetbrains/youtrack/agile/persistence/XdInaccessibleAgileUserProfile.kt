package jetbrains.youtrack.agile.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdSuperUser
import kotlinx.dnq.XdNaturalEntityType

/** The board profile of the system user: it is no real user's, so usage counts leave it out. */
class XdInaccessibleAgileUserProfile(entity: Entity) : XdAgileUserProfile(entity) {
    companion object : XdNaturalEntityType<XdInaccessibleAgileUserProfile>("InaccessibleAgileUserProfile", LegacyStoreContainer) {
        /**
         * Only an XdSuperUser is accepted; that user and the caller's init reach the entity
         * together through XdInaccessibleAgileUserProfileOwnerThenInit.
         */
        fun new(user: XdSuperUser, init: XdInaccessibleAgileUserProfile.() -> Unit = XdInaccessibleAgileUserProfileNoInit): XdInaccessibleAgileUserProfile =
                new(XdInaccessibleAgileUserProfileOwnerThenInit(user, init))
    }
}
