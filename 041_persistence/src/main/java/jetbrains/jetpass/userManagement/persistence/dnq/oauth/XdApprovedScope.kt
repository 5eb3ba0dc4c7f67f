package jetbrains.jetpass.userManagement.persistence.dnq.oauth

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp

/** A scope the user allowed a client once, so it is not asked again; the services' ids joined in one string. */
class XdApprovedScope(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdApprovedScope>("JPApprovedScope")

    /**
     * A child of the user, deleted with the user.
     */
    var user: XdBaseUser by xdParent(XdBaseUser::approvedScopes)
    /**
     * Required, so a scope with no string is refused.
     */
    var scopeConvolution by xdRequiredStringProp()
}
