/*
 * Records the outcome of one login lookup as a child entity of a user: the target user, a copy of
 * the login context, the attempts made, the users found and optional hashed credentials. The
 * companion new creates each instance, setting the UUID and the owner, target and context links
 * together.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.login

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdChild0_1
import kotlinx.dnq.xdChild1
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent

class XdAuthResults(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdAuthResults>("JPAuthResults") {
        /**
         * Wraps the given LoginContext in a new XdLoginContext child, which this result then owns.
         */
        fun new(owner: XdUser, targetUser: XdUser, loginContext: LoginContext) = XdAuthResults.new {
            initUUID()
            this.owner = owner
            this.targetUser = targetUser
            this.loginContext = XdLoginContext.new(loginContext)
        }
    }

    /**
     * This result is a child in the owning user's authResults.
     */
    var owner by xdParent(XdUser::authResults)

    /**
     * The user we looked for during this login attempt.
     */
    var targetUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)

    /**
     * All the attempts for this job.
     */
    val allAttempts by xdChildren0_N(XdAuthAttempt::result)

    val foundUsers by xdChildren0_N(XdAuthFoundUser::authResults)
    /**
     * There is exactly one context child, and the companion new sets it.
     */
    var loginContext by xdChild1(XdLoginContext::authResults)
    /**
     * This stays null when no hashed credentials were attached to the lookup.
     */
    var coreCredentials: XdHashedCoreCredentials? by xdChild0_1(XdHashedCoreCredentials::authResults)

    // Attempts that could not be resolved to any user
    val noUserAttempts: Sequence<XdAuthAttempt>
        get() = allAttempts.asSequence().filter { it.resolvedUser == null }
}
