/*
 * Stores a possibly null CreateHubDetailsJSON in the createHubDetails property of an
 * AuthResultsJSON; a null value is assigned as is.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.AuthResultsJSON
import jetbrains.jetpass.rest.dto.CreateHubDetailsJSON

internal object AuthResultsCreateHubDetailsSetter : Function2<AuthResultsJSON, CreateHubDetailsJSON?, Unit> {
  override fun invoke(p1: AuthResultsJSON, p2: CreateHubDetailsJSON?) {
    p1.createHubDetails = p2
  }
}
