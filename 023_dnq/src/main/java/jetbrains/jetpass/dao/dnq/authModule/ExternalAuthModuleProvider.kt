package jetbrains.jetpass.dao.dnq.authModule

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.ResolveResult
import jetbrains.jetpass.auth.module.rest.client.api.ExternalAuthModule
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassUserDetailsDAO
import jetbrains.jetpass.dao.dnq.api.authority.module.BaseAuthModuleProvider
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntityType

/**
 * A provider of modules that ask an outside system. A login the module knows no details for makes
 * a new user, when the module allows it: the kind of module names the new user and gives its login.
 */
abstract class ExternalAuthModuleProvider<A : ExternalAuthModule, XD : XdExternalAuthModule, D : UserDetails> : BaseAuthModuleProvider<A, XD>() {
    companion object {
        /** The stored module of the given kind that the API module stands for; null when there is none. */
        fun <XD : XdAuthModule> resolveAuthModule(authModule: AuthModule?, entityType: XdEntityType<XD>): XD? {
            // A null module, a module without an id, and an unknown id all give null.
            val module = authModule?.id?.let { XdAuthModule.resolve(it) } ?: return null
            // A stored module of another kind also gives null, so the cast only ever returns the
            // given type.
            @Suppress("UNCHECKED_CAST")
            return module.takeIf { DnqUtils._instanceOf(it.entity, entityType.entityType) } as XD?
        }
    }

    override fun updateEntity(xd: XD, item: A) {
        super.updateEntity(xd, item)
        // The url wins over the server url. With neither, the stored url stays.
        xd.setIfNotNull(XdExternalAuthModule::url, item.url ?: item.serverUrl)
    }

    /** Whether a login through the module that no user has yet may make a new user. */
    open fun isCreateNewUserAllowed(xdModule: XD, detail: D): Boolean = xdModule.isAllowedCreateNewUsers

    /** Fills a user just made for a login through the module (its visible name, say). */
    open fun setupNewUser(user: XdUser, detail: D) {}

    /** The login a new user gets for a login through the module; null leaves the user without one. */
    abstract fun getNewUserLogin(detail: D): String?

    /** The stored details of the login, updated from what the outside system told; new ones with a new user when none are stored. */
    override fun tryResolve(dao: JetPassUserDetailsDAO, authSettings: XD, details: UserDetails, data: LoginContext): ResolveResult {
        @Suppress("UNCHECKED_CAST")
        val detail = details as D
        // Details of a type that no serializer knows fail before anything is stored.
        val serializer = dao.authModuleProviderManager.findSerializer(details)
            ?: throw IllegalArgumentException("Unknown user details type: ${details.javaClass.simpleName}")
        val stored = serializer.resolveUserDetails(details)?.let { dao.resolve(it.id) }
        val xdDetails = if (stored != null) {
            stored.also { serializer.updateEntity(it, details) }
        } else {
            // When no details are stored, a user is made only if the module allows it.
            if (!isCreateNewUserAllowed(authSettings, detail)) {
                throw AuthenticationException("auth-user-creation-forbidden", "New users may not be created by ${authSettings.name}")
            }
            // The user is made and filled before its details exist, then linked to them. A null
            // login is passed on as it is.
            val user = XdUser.new(getNewUserLogin(detail))
            setupNewUser(user, detail)
            serializer.createEntity(details, authSettings).also { user.details.add(it) }
        }
        // Access is recorded for stored and new details alike.
        xdDetails.access(data)
        return ResolveResult.UserDetails(xdDetails.entity)
    }
}
