/*
 * An initializer that first makes the given super user the profile's owner and then runs the
 * caller's init, so init sees that owner and can replace it.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.youtrack.persistent.XdSuperUser

internal class XdInaccessibleAgileUserProfileOwnerThenInit(
        private val user: XdSuperUser,
        private val init: XdInaccessibleAgileUserProfile.() -> Unit
) : (XdInaccessibleAgileUserProfile) -> Unit {

    override fun invoke(p1: XdInaccessibleAgileUserProfile) {
        p1.owner = user
        p1.init()
    }
}
