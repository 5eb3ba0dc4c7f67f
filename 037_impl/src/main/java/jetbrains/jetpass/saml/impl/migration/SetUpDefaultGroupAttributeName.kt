package jetbrains.jetpass.saml.impl.migration

import jetbrains.jetpass.saml.impl.xd.XdServiceProviderMetadata
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import kotlinx.dnq.query.toList

/** Service providers of old databases send the user's groups under the default attribute name. */
class SetUpDefaultGroupAttributeName : PluggedMigrationImpl() {
    override fun apply() {
        XdServiceProviderMetadata.all().toList().forEach {
            // Only a missing name is set, so a group attribute name chosen earlier stays as it
            // was.
            if (it.groupsAttributeName == null) it.groupsAttributeName = "member-of"
        }
    }
}
