package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1

/** A user's picture, from a profile or from login details. */
abstract class XdAvatar(entity: Entity) : XdEntity(entity) {
    /**
     * Deleting the user deletes the picture with it; deleting the picture only clears its link.
     */
    companion object : XdNaturalEntityType<XdAvatar>("JPAvatar", SpringStoreContainer)

    /** The user the picture belongs to. */
    var user: XdUser? by xdLink0_1(XdUser, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CASCADE)
}
