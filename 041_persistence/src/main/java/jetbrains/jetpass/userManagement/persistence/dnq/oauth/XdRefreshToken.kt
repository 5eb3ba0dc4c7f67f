/*
 * Records a refresh token: its owner, the services it covers, the client it went to, and when it
 * was made and last used. beforeFlush stamps the creation time on the first save.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.oauth

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdLink0_1
import org.joda.time.DateTime
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdParent

/** A token a client keeps to get new access tokens of the user for the services of its scope. */
class XdRefreshToken(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdRefreshToken>("JPRefreshToken")

    /**
     * The owner; the token is one of the user's refreshTokens children.
     */
    var user: XdBaseUser by xdParent(XdBaseUser::refreshTokens)
    /**
     * CLEAR both ways: deleting a service drops it from the scope but keeps the token.
     */
    val scope: XdMutableQuery<XdService> by xdLink0_N(XdService, onDelete = CLEAR, onTargetDelete = CLEAR)

    /** The service the token was issued to. */
    var client: XdService? by xdLink0_1(XdService, onTargetDelete = CASCADE)
    var creationTime by xdDateTimeProp()
    /**
     * Not set here; it stays null until other code writes it.
     */
    var lastAccessTime by xdDateTimeProp()

    override fun beforeFlush() {
        super.beforeFlush()
        /**
         * Only a token that is new and has no time yet gets one, so a time set before the save is
         * kept.
         */
        if (isNew && creationTime == null) creationTime = DateTime.now()
    }
}
