/*
 * Defines the per-type contract that ties one details entity type to its API class and creates,
 * updates, wraps and looks up that kind of user details. Both API-version hooks default to
 * accepting everything, so only serializers that need to hide entities override them.
 */
package jetbrains.jetpass.dao.dnq.api.authority.details

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

import kotlin.reflect.KClass

import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery

interface UserDetailsSerializer<T : UserDetails, Xd : XdBaseUserDetails> {
    val entityType: XdEntityType<Xd>
    val apiType: KClass<T>

    @Throws(DataAccessException::class)
    fun createEntity(item: T, setting: XdAuthModule?): Xd
    @Throws(DataAccessException::class)
    fun updateEntity(xd: Xd, item: T)
    fun wrapEntity(xd: Xd): T
    /**
     * Shorthand so implementations can convert an entity with xd.toItem().
     */
    fun Xd.toItem(): T = wrapEntity(this)
    fun resolveUserDetails(item: T): T?
    fun filterAPIVersionCompatibleUserDetails(source: XdQuery<out XdBaseUserDetails>): XdQuery<XdBaseUserDetails> = source
    fun isAPIVersionCompatibleUserDetails(userDetails: XdBaseUserDetails): Boolean = true
}
