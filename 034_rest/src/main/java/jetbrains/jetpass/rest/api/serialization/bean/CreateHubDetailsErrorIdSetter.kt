/*
 * Assigns a nullable string to the errorId property of a CreateHubDetailsJSON, unchanged.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.CreateHubDetailsJSON

internal object CreateHubDetailsErrorIdSetter : Function2<CreateHubDetailsJSON, String?, Unit> {
  override fun invoke(p1: CreateHubDetailsJSON, p2: String?) {
    p1.errorId = p2
  }
}
