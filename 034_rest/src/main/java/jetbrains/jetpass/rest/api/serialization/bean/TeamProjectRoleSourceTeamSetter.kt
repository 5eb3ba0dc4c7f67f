/*
 * Function object that passes a nullable ProjectTeamJSON to a team project role source DTO through
 * setTeam, as its team.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.ProjectTeamJSON
import jetbrains.jetpass.rest.dto.TeamProjectRoleSourceJSON

internal object TeamProjectRoleSourceTeamSetter : Function2<TeamProjectRoleSourceJSON, ProjectTeamJSON?, Unit> {
  override fun invoke(b : TeamProjectRoleSourceJSON, v : ProjectTeamJSON?) {
    b.setTeam(v)
  }
}
