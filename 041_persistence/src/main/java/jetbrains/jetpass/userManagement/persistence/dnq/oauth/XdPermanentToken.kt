package jetbrains.jetpass.userManagement.persistence.dnq.oauth

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.totp.XdApplicationPassword
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A token the user made for scripts: it acts as the user for the services of its scope until deleted; only the hash of its secret is kept. */
class XdPermanentToken(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdPermanentToken>("JPPermanentToken") {
        /** The token whose secret this is; null when there is none. */
        fun find(secret: String): XdPermanentToken? = query(XdPermanentToken::secretHash eq XdApplicationPassword.hash(secret)).firstOrNull()
    }

    /**
     * A child of the user, deleted with the user.
     */
    var user: XdBaseUser by xdParent(XdBaseUser::permanentTokens)
    var name by xdRequiredStringProp(trimmed = true)
    /**
     * Only the hash is stored, so find hashes the given secret the same way and compares the
     * hashes. The secret itself cannot be read back.
     */
    var secretHash by xdStringProp()
    /**
     * Deleting a service only drops it from the scope, and the token stays.
     */
    val scope: XdMutableQuery<XdService> by xdLink0_N(XdService, onDelete = CLEAR, onTargetDelete = CLEAR)

    override val presentation: String
        get() = name
}
