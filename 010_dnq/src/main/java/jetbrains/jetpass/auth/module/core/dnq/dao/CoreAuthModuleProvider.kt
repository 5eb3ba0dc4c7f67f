/*
 * Maps stored core authentication module entities to the CoreAuthModule API type and back, and
 * resolves users logging in through that module. The overrides plug into BaseAuthModuleProvider,
 * which supplies the container and the shared update step. Creating a module through this provider
 * is refused, while existing ones can be wrapped, updated and used to resolve users.
 */
package jetbrains.jetpass.auth.module.core.dnq.dao

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.auth.module.core.rest.client.api.CoreAuthModule
import jetbrains.jetpass.auth.module.dnq.authentication.ResolveResult
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassUserDetailsDAO
import jetbrains.jetpass.dao.dnq.api.authority.module.BaseAuthModuleProvider
import org.springframework.stereotype.Component

@Component
class CoreAuthModuleProvider : BaseAuthModuleProvider<CoreAuthModule, XdCoreAuthModule>() {

    override val apiType = CoreAuthModule::class.java
    override val entityType = XdCoreAuthModule

    /**
     * Creation always throws, so a core module can be read, wrapped or updated here but never
     * added.
     */
    override fun createEntity(item: CoreAuthModule): Nothing {
        throw DataAccessException("Core module creation is prohibited")
    }

    /**
     * Each call builds a new JetPassCoreAuthModule over the given entity and the inherited
     * container.
     */
    override fun wrapEntity(xd: XdCoreAuthModule): CoreAuthModule = JetPassCoreAuthModule(xd, container)

    override fun updateEntity(xd: XdCoreAuthModule, item: CoreAuthModule) {
        // The base settings are updated first, then the four core-specific settings below.
        super.updateEntity(xd, item)
        xd.setIfNotNull(XdCoreAuthModule::registrationEnabled, item.isRegistrationEnabled)
        xd.setIfNotNull(XdCoreAuthModule::passwordRestoreEnabled, item.isPasswordRestoreEnabled)
        xd.setIfNotNull(XdCoreAuthModule::reCaptchaEnabled, item.isCaptchaEnabled)
        xd.setIfNotNull(XdCoreAuthModule::passwordStrengthPolicy, item.passwordStrengthPolicy)
    }

    override fun tryResolve(dao: JetPassUserDetailsDAO, authSettings: XdCoreAuthModule, details: UserDetails, data: LoginContext): ResolveResult {
        // The stored details are looked up by the incoming id, the access is recorded with the
        // login context, and the persisted entity is returned rather than the incoming details
        // object.
        val persistedDetails = dao.resolve(details.id)
        persistedDetails.access(data)
        return ResolveResult.UserDetails(persistedDetails.entity)
    }

}
