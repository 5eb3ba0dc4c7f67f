/*
 * Writes the given value, null included, into the alias JSON's action field.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.AliasJSON

internal object SetAction : (AliasJSON, String?) -> Unit {
  override fun invoke(json: AliasJSON, value: String?) {
    json.action = value
  }
}
