package jetbrains.charisma.persistent

import jetbrains.charisma.main.principalManager
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserProfile
import kotlinx.dnq.toXd

/** The user of the request; the guest when nobody logged in. Throws when there is neither. */
val xdLoggedInUser: XdUser
    get() = xdLoggedInUserOrNull ?: throw IllegalStateException("No user is logged in")

/**
 * Falls back to the guest when the request has no principal. It is null only when there is no
 * guest either.
 */
val xdLoggedInUserOrNull: XdUser?
    get() = principalManager.getPrincipalEntity()?.toXd<XdUser>() ?: XdUser.guest

val loggedInUser: Entity get() = xdLoggedInUser.entity

val loggedInUserOrNull: Entity? get() = xdLoggedInUserOrNull?.entity

/** The current user as a supplier, for code that reads it later. */
val currentUser: CurrentUser = CurrentUser()

class CurrentUser {
    // Throws, never returns null, when there is no user.
    fun get(): Entity = loggedInUser

    val generalProfile: XdUserProfile get() = xdLoggedInUser.profile
}
