/*
 * Configures a TypeDescriptorBuilder for auth module group mappings with a single entry, the
 * authModule link, which is passed with null as the second argument.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.auth.module.rest.client.api.AuthModuleGroupMapping
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModuleGroupMapping

public val authModuleGroupMappingEventMapping: TypeDescriptorBuilder<XdAuthModuleGroupMapping, out AuthModuleGroupMapping>.() -> Unit = {
    map(authModuleGroupAuthModule, null)
}
