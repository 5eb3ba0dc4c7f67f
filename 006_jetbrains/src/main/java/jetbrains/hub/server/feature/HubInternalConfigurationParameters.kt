/*
 * Exposes three configuration parameters through plain getters while the delegates that read them
 * stay private. Each value is null when the parameter is not set, the boolean included, so callers
 * choose their own default.
 */
package jetbrains.hub.server.feature

import javax.naming.InitialContext
import javax.servlet.ServletContext
import jetbrains.mps.webr.configuration.parameters.runtime.ConfigurationParameters
import jetbrains.mps.webr.configuration.parameters.runtime.parameter.booleanParameter
import jetbrains.mps.webr.configuration.parameters.runtime.parameter.stringParameter

/** Settings of the hub's own operation: the domain of a hosted instance and the import of a legacy dashboard. */
class HubInternalConfigurationParameters(ic: InitialContext?, context: ServletContext?) : ConfigurationParameters(ic, context) {
    private val hostedDomain: String? by stringParameter("Domain of the hosted instance") {
        key("jetbrains.hub.hosted.domain")
        // This is the only parameter here that sets hideInLogs.
        hideInLogs = true
    }
    private val dashboardDataFolder: String? by stringParameter("Data folder of the legacy dashboard service to import") {
        key("jetbrains.hub.dashboard.import.folder")
    }
    /**
     * Boolean? rather than Boolean: an unset parameter stays null, and
     * getLegacyDashboardImportForce passes that null on unchanged.
     */
    private val dashboardImportForce: Boolean? by booleanParameter("Import the legacy dashboard data again though it was imported") {
        key("jetbrains.hub.dashboard.import.force")
    }

    fun getHostedInstanceDomain() = hostedDomain

    fun getLegacyDashboardServiceDataFolder() = dashboardDataFolder

    fun getLegacyDashboardImportForce() = dashboardImportForce
}
