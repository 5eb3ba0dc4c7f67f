/*
 * Keeps a user that authentication matched, together with the attempts that matched it, as a child
 * of an XdAuthResults. Records are created through new, and a pre-flush hook deletes a record once
 * its attempts link has changed and no attempts remain.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.login

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLink1_N
import kotlinx.dnq.xdParent
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.util.hasChanges

class XdAuthFoundUser(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdAuthFoundUser>("JPAuthFoundUser") {
        fun new(user: XdUser, attempts: Iterable<XdAuthAttempt>, ownCredentials: Boolean = false) =
            new {
                initUUID()
                this.user = user
                this.attempts.addAll(attempts)
            }
    }

    val authResults: XdAuthResults by xdParent(XdAuthResults::foundUsers)

    /**
     * Deleting the linked XdUser cascades to delete this record, so a found user does not outlive
     * its user.
     */
    var user by xdLink1(XdUser, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CASCADE)

    /**
     * Deleting an attempt only clears it from this link, which can leave the link empty for the
     * check in beforeFlush.
     */
    val attempts by xdLink1_N(XdAuthAttempt, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)

    override fun beforeFlush() {
        super.beforeFlush()

        // a found user without any remaining attempts is no longer needed
        if (hasChanges(XdAuthFoundUser::attempts) && attempts.isEmpty) {
            delete()
        }
    }
}
