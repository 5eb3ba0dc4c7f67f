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

/** A token a client keeps to get new access tokens of the user for the services of its scope. */
class XdRefreshToken(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdRefreshToken>("JPRefreshToken")

    var user: XdBaseUser by xdParent(XdBaseUser::refreshTokens)
    val scope: XdMutableQuery<XdService> by xdLink0_N(XdService, onDelete = CLEAR, onTargetDelete = CLEAR)
}
