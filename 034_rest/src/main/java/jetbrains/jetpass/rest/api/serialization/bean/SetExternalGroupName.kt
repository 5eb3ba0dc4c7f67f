/*
 * Assigns the given value, null included, to externalGroupName on the group mapping JSON; nothing
 * is validated or trimmed.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.auth.module.rest.client.json.AuthModuleGroupMappingJSON

internal object SetExternalGroupName : (AuthModuleGroupMappingJSON, String?) -> Unit {
  override fun invoke(json: AuthModuleGroupMappingJSON, value: String?) {
    json.externalGroupName = value
  }
}
