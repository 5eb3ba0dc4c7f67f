package jetbrains.charisma.authentication

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdUser

/** Checks credentials against the tracker's users. */
class AuthenticationManager {
    /** The user the credentials belong to; null for a wrong login or password, or a banned user. */
    fun authorize(context: LoginContext): Entity? {
        val login = context.login ?: return null
        val password = context.password ?: return null
        val user = XdUser.findUser(login) ?: return null
        return user.takeIf { !it.banned && it.checkPassword(password) }?.entity
    }
}
