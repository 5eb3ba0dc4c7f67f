/*
 * Login circumstances owned by an XdAuthResults through its loginContext link; new stamps the
 * creation time.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.login

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdParent
import org.joda.time.DateTime

/** The circumstances of one login attempt, kept with its results. */
class XdLoginContext(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdLoginContext>("JPLoginContext", SpringStoreContainer) {
        fun new(loginContext: LoginContext): XdLoginContext = new {
            // Server clock and default time zone at the moment the entity is made.
            time = DateTime.now()
        }
    }

    /**
     * Deleting the results deletes this context with them.
     */
    var authResults: XdAuthResults by xdParent(XdAuthResults::loginContext)
    var time by xdDateTimeProp()
}
