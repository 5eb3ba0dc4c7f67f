/*
 * Forwards a nullable Boolean, null included, to setAllowed on a CreateHubDetailsJSON instance.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.CreateHubDetailsJSON

internal object CreateHubDetailsAllowedSetter : Function2<CreateHubDetailsJSON, Boolean?, Unit> {
  override fun invoke(p1: CreateHubDetailsJSON, p2: Boolean?) {
    p1.setAllowed(p2)
  }
}
