package jetbrains.jetpass.saml.impl.migration

import jetbrains.jetpass.saml.impl.xd.XdServiceProviderMetadata
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import kotlinx.dnq.query.toList

/** Service providers of old databases send the user's login, full name and email under the default attribute names. */
class SetUpDefaultAttributeNames : PluggedMigrationImpl() {
    override fun apply() {
        // Only unset names get the defaults, so names an admin already chose stay, and running it
        // twice changes nothing.
        XdServiceProviderMetadata.all().toList().forEach {
            if (it.loginAttributeName == null) it.loginAttributeName = "uid"
            if (it.fullNameAttributeName == null) it.fullNameAttributeName = "displayName"
            if (it.emailAttributeName == null) it.emailAttributeName = "mail"
        }
    }
}
