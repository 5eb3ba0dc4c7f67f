package jetbrains.jetpass.userManagement.persistence.dnq.oauth

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp

/** A token the user made for scripts: it acts as the user for the services of its scope until deleted. */
class XdPermanentToken(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdPermanentToken>("JPPermanentToken")

    var user: XdBaseUser by xdParent(XdBaseUser::permanentTokens)
    var name by xdRequiredStringProp(trimmed = true)
    val scope: XdMutableQuery<XdService> by xdLink0_N(XdService, onDelete = CLEAR, onTargetDelete = CLEAR)

    override val presentation: String
        get() = name
}
