package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1

/** A way to reach a user: an email or an instant messaging address. */
abstract class XdContact(entity: Entity) : XdEntity(entity) {
    /**
     * Abstract: stored contacts are email or Jabber ones. Deleting the user or the details a
     * contact links to deletes the contact too.
     */
    companion object : XdNaturalEntityType<XdContact>("JPContact", SpringStoreContainer)

    /** The user the contact belongs to, whether through the profile or through login details. */
    var user: XdUser? by xdLink0_1(XdUser, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CASCADE)

    /**
     * XdEmailContact.verify and a password restore set this.
     */
    var verified by xdBooleanProp()

    /** The login details the contact came with, when an auth module gave it. */
    var details: XdBaseUserDetails? by xdLink0_1(XdBaseUserDetails, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CASCADE)
}
