package jetbrains.jetpass.userManagement.persistence.dnq.login

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * The login and a hash of the password given in a login attempt, to match them against other users later,
 * and the id of the error that attempt ended with.
 */
class XdHashedCoreCredentials(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdHashedCoreCredentials>("JPHashedCoreCredentials", SpringStoreContainer)

    /**
     * A child of the results, deleted with them.
     */
    var authResults: XdAuthResults by xdParent(XdAuthResults::coreCredentials)
    var username by xdRequiredStringProp()
    /**
     * The class has no field for the password itself, only this hash. Null when there is none.
     */
    var passwordHash by xdStringProp()
    var errorId by xdStringProp()
}
