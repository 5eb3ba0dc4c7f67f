/*
 * Binds a string database-backup location parameter, registered under three keys, to the backup
 * folder of the shared parameters object.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal class PathToTheFolderWithDatabaseBackupFilesConfig(private val parameters: HubConfigurationParameters) : (ConfigurationParameterBuilder<String>) -> Unit {
    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        builder.key("jetbrains.hub.database.backup.location")
        builder.key("jetbrains.jetpass.database.backup.location")
        // The third key is the only one here that passes the named argument deprecated = false.
        builder.key("jetbrains.jetpass.hosted.database.backup.location", false, deprecated = false)

        builder.apply {
            // The received path replaces backupFolder on jetPass.
            parameters.jetPass.backupFolder = it
        }
    }
}
