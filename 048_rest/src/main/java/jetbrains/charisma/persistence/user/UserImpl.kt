package jetbrains.charisma.persistence.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdUser

object UserImpl {
    /** The user with this login; null when there is none. */
    @JvmStatic
    fun findUser(login: String): Entity? = XdUser.findUser(login)?.entity
}
