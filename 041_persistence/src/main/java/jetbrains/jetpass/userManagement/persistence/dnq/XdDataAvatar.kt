/*
 * Defines an uploaded picture as two optional file links: the full image and a small copy.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1

/** An uploaded picture, with a small copy. */
class XdDataAvatar(entity: Entity) : XdAvatar(entity) {
    companion object : XdNaturalEntityType<XdDataAvatar>("JPDataAvatar", SpringStoreContainer)

    /**
     * Deleting the avatar deletes both files. Deleting a file only clears its link, leaving the
     * avatar without it.
     */
    var data: XdFile? by xdLink0_1(XdFile, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)
    var thumbnail: XdFile? by xdLink0_1(XdFile, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)
}
