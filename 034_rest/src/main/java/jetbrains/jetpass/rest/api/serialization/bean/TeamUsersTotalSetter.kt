/*
 * Function object that passes a nullable users total to a TeamJSON through setUsersTotal.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.TeamJSON

internal object TeamUsersTotalSetter : Function2<TeamJSON, Int?, Unit> {
  override fun invoke(b : TeamJSON, v : kotlin.Int?) {
    b.setUsersTotal(v)
  }
}
