/*
 * Finds, among the Spring-injected beans, the auth module provider or user details serializer that
 * handles a given API class, object or stored entity. Each lookup takes the first match in list
 * order, so bean order settles cases where several match. Providers found by API class are cached
 * in class2module, while lookups by entity scan the list every time. Provider lookups log an error
 * and throw IllegalArgumentException when nothing matches; serializer lookups return null instead.
 */
package jetbrains.jetpass.dao.dnq.authModule

import java.util.concurrent.ConcurrentHashMap

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.dao.dnq.api.authority.details.UserDetailsSerializer
import jetbrains.jetpass.dao.dnq.api.authority.module.AuthModuleProvider
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("authModuleProviderManager")
class AuthModuleProviderManager {
    companion object : KLogging()

    @Autowired
    var modulesProviders: List<AuthModuleProvider<*, *>> = emptyList()

    @Autowired
    var userDetailsSerializers: List<UserDetailsSerializer<*, *>> = emptyList()

    /**
     * Checks the cache first; otherwise the first provider whose apiType equals the class or is a
     * supertype of it wins. A subclass of a provider's apiType therefore resolves to that
     * provider.
     */
    fun getProvider(apiType: Class<*>): AuthModuleProvider<AuthModule, XdAuthModule> {
        val provider = class2module[apiType] ?: modulesProviders
                .firstOrNull { it.apiType.isAssignableFrom(apiType) }
                .let { it as? AuthModuleProvider<AuthModule, XdAuthModule> }
        return if (provider != null) {
            // putIfAbsent leaves in place an entry that a concurrent caller stored first.
            class2module.putIfAbsent(apiType, provider)
            provider
        } else {
            logger.error { "Module for class: ${apiType.canonicalName} not found." }
            throw IllegalArgumentException("Unknown type: ${apiType.simpleName}")
        }
    }

    /**
     * Tests the stored entity against each provider's entity type with DnqUtils._instanceOf;
     * results are not cached.
     */
    fun getProvider(xd: XdAuthModule): AuthModuleProvider<AuthModule, XdAuthModule> {
        return modulesProviders
                .firstOrNull { DnqUtils._instanceOf(xd.entity, it.entityType.entityType) }
                .let { it as? AuthModuleProvider<AuthModule, XdAuthModule> }
                ?: run {
                    logger.error { "Module for entity: ${xd.entity.type} not found." }
                    throw IllegalArgumentException("Unknown type: ${xd.entity.type}")
                }
    }

    /**
     * Picks the first serializer whose apiType the item is an instance of, or null if none
     * matches.
     */
    fun findSerializer(item: UserDetails): UserDetailsSerializer<UserDetails, XdBaseUserDetails>? =
        userDetailsSerializers
            .firstOrNull { it.apiType.java.isInstance(item)}
            .let { it as? UserDetailsSerializer<UserDetails, XdBaseUserDetails> }

    /**
     * Matches on the persisted entity's type rather than an API class, and returns null when
     * nothing matches.
     */
    fun findSerializer(xd: XdBaseUserDetails): UserDetailsSerializer<UserDetails, XdBaseUserDetails>? =
        userDetailsSerializers
            .firstOrNull { DnqUtils._instanceOf(xd.entity, it.entityType.entityType)}
            .let { it as? UserDetailsSerializer<UserDetails, XdBaseUserDetails> }

    // Providers already resolved by API class
    private val class2module = ConcurrentHashMap<Class<*>, AuthModuleProvider<AuthModule, XdAuthModule>>()
}
