package jetbrains.jetpass.dao.dnq.api.authority.module

import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.XdEntityType

/**
 * Knows one kind of auth module: its API interface, its entity type, and how to make, fill and
 * wrap its entities.
 */
interface AuthModuleProvider<A : AuthModule, XD : XdAuthModule> {
    val apiType: Class<A>

    val entityType: XdEntityType<XD>

    /**
     * Makes a new entity from an API item; updateEntity fills an existing entity instead.
     */
    fun createEntity(item: A): XD

    fun updateEntity(xd: XD, item: A)

    fun wrapEntity(xd: XD): A
}
