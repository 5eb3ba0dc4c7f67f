package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

/** The one user that stands for requests made without logging in. */
class XdGuestUser(entity: Entity) : XdBaseUser(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdGuestUser>("JPGuestUser") {
        const val GUEST_LOGIN = "guest"

        /**
         * The block fills in login and name on the one guest entity when it is made.
         */
        val instance: XdGuestUser by xdSingleton(XdGuestUser) {
            login = GUEST_LOGIN
            visibleName = "Guest"
        }
    }
}
