/*
 * Stores one trimmed instant-messaging address as a contact. XdProfile.setJabber makes or reuses
 * it, then sets its address and its user.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdStringProp

/** An instant messaging (Jabber) address. */
class XdJabberContact(entity: Entity) : XdContact(entity) {
    companion object : XdNaturalEntityType<XdJabberContact>("JPJabberContact", SpringStoreContainer)

    var jabber by xdStringProp(trimmed = true)
}
