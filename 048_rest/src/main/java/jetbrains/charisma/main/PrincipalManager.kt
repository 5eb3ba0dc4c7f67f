package jetbrains.charisma.main

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

/**
 * Who the current thread works for: the user of the request being served, or a temporary principal
 * set for a part of the work (files attached on behalf of another user).
 */
class PrincipalManager {
    private val principal = ThreadLocal<EntityId?>()
    /**
     * While a temporary principal is set, it wins over the request's principal.
     */
    private val temporary = ThreadLocal<EntityId?>()

    fun setPrincipal(userId: EntityId?) {
        // The entry is removed rather than set to null, so the thread keeps no value.
        if (userId == null) principal.remove() else principal.set(userId)
    }

    /** Works for the user until unset; a null user changes nothing. */
    fun setTemporaryServerPrincipal(user: Entity?) {
        // A null user leaves any earlier temporary principal in place.
        if (user != null) temporary.set(user.id)
    }

    fun unsetTemporaryServerPrincipal() {
        temporary.remove()
    }

    /** The id of the user the thread works for; null for nobody. */
    fun getPrincipalId(): EntityId? = temporary.get() ?: principal.get()

    /** The user entity in the current session; null for nobody or a deleted user. */
    fun getPrincipalEntity(): Entity? {
        val id = getPrincipalId() ?: return null
        return try {
            // A failed lookup gives null, like a removed user does.
            DnqUtils.getCurrentTransientSession().getEntity(id).takeUnless { it.isRemoved }
        } catch (e: RuntimeException) {
            null
        }
    }
}

val principalManager = PrincipalManager()
