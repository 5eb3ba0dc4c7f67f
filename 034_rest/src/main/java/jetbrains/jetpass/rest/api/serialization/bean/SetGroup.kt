/*
 * Assigns the given user group JSON, or null, to the group property of the auth module group
 * mapping JSON object.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.auth.module.rest.client.json.AuthModuleGroupMappingJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON

internal object SetGroup : (AuthModuleGroupMappingJSON, UserGroupJSON?) -> Unit {
  override fun invoke(json: AuthModuleGroupMappingJSON, value: UserGroupJSON?) {
    json.group = value
  }
}
