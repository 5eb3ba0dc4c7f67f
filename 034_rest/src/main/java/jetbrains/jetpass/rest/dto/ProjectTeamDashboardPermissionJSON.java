package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.dashboard.ProjectTeamDashboardPermission;

/**
 * A dashboard permission of a project team.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProjectTeamDashboardPermissionJSON extends DashboardPermissionJSON implements ProjectTeamDashboardPermission {
}
