/*
 * Registers the role-permission reset flag under two Boolean keys. The delivered value is stored
 * in parameters.jetPass.isResetRolePermissions.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

class PermissionResetRequestedParameter(private val parameters: HubConfigurationParameters) : (ConfigurationParameterBuilder<Boolean>) -> Unit {

    override fun invoke(builder: ConfigurationParameterBuilder<Boolean>) {
        // No short camel-case key is registered for this flag, only the hub and jetpass dotted
        // forms.
        builder.key("jetbrains.hub.role.permissions.reset")
        builder.key("jetbrains.jetpass.role.permissions.reset")
        builder.apply {
            parameters.jetPass.isResetRolePermissions = it
        }
    }
}
