/*
 * Getter in the Function2 shape that takes a Team and a FieldQuery and returns the team's nullable
 * users total straight from getUsersTotal, without reading the query.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.api.security.Team
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

internal object TeamUsersTotalGetter : Function2<Team, FieldQuery, Int?> {
  override fun invoke(`object` : jetbrains.jetpass.api.security.Team, query : jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery) : kotlin.Int? {
    return `object`.getUsersTotal()
  }
}
