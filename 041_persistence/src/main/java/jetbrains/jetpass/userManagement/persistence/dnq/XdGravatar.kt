package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp

/** The picture an avatar service keeps for an email; existenceChecked once the service was asked for it. */
class XdGravatar(entity: Entity) : XdAvatar(entity) {
    companion object : XdNaturalEntityType<XdGravatar>("JPGravatar", SpringStoreContainer)

    var email by xdRequiredStringProp(trimmed = true)
    /**
     * Starts false; set once the avatar service was asked whether it has a picture for email.
     */
    var existenceChecked by xdBooleanProp()
}
