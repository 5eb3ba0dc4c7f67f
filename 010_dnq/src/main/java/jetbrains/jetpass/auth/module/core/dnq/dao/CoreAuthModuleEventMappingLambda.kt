/*
 * Configures a TypeDescriptorBuilder so XdCoreAuthModule properties pair with CoreAuthModule REST
 * properties. Invoking this singleton function object applies the shared auth-module pairings
 * first, then three module-specific ones.
 */
package jetbrains.jetpass.auth.module.core.dnq.dao

import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.auth.module.core.rest.client.api.CoreAuthModule
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptorBuilder
import jetbrains.jetpass.userManagement.persistence.event.mapping.mapAuthModule

object CoreAuthModuleEventMappingLambda : (TypeDescriptorBuilder<XdCoreAuthModule, out CoreAuthModule>) -> Unit {
    override fun invoke(builder: TypeDescriptorBuilder<XdCoreAuthModule, out CoreAuthModule>) {
        builder.mapAuthModule()
        builder.map(XdCoreAuthModule::passwordRestoreEnabled, CoreAuthModule::isPasswordRestoreEnabled)
        builder.map(XdCoreAuthModule::passwordStrengthPolicy, CoreAuthModule::passwordStrengthPolicy)
        // The persistent name reCaptchaEnabled pairs with the REST getter isCaptchaEnabled, so the
        // two names need not match.
        builder.map(XdCoreAuthModule::reCaptchaEnabled, CoreAuthModule::isCaptchaEnabled)
    }
}
