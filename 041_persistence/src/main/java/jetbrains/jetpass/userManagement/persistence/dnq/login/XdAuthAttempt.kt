/*
 * One module's result within a login's results: the attempt is a child of XdAuthResults and
 * records success, message and the user found.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.login

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdStringProp

/** One auth module's answer in a login attempt, and the user it led to, if any. */
class XdAuthAttempt(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdAuthAttempt>("JPAuthAttempt")

    /**
     * Reached from the results through allAttempts, which own it.
     */
    var result: XdAuthResults by xdParent(XdAuthResults::allAttempts)
    /**
     * Deleting the auth module deletes its attempts with it.
     */
    var authModule: XdAuthModule? by xdLink0_1(XdAuthModule, onTargetDelete = CASCADE)
    /**
     * Deleting the user only clears this link; the attempt stays.
     */
    var resolvedUser: XdUser? by xdLink0_1(XdUser, onTargetDelete = CLEAR)
    var success by xdBooleanProp()
    var message by xdStringProp()
}
