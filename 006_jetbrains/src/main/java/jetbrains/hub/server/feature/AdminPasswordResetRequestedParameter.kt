/*
 * Registers the admin-password restore flag under four keys. When the builder delivers the
 * Boolean, it is stored in parameters.jetPass.admin.restore.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

class AdminPasswordResetRequestedParameter(private val parameters: HubConfigurationParameters) : (ConfigurationParameterBuilder<Boolean>) -> Unit {

    override fun invoke(builder: ConfigurationParameterBuilder<Boolean>) {
        builder.key("jetbrains.hub.admin.restore")
        builder.key("jetbrains.jetpass.admin.restore")
        builder.key("restoreAdminPassword", noDoc = false)
        // Unlike the other keys, this one passes three positional flags to key.
        builder.key("jetbrains.jetpass.restoreAdminPassword", false, false, true)
        builder.apply {
            parameters.jetPass.admin.restore = it
        }
    }
}
