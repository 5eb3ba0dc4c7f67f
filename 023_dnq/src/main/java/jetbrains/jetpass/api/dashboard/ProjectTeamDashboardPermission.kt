package jetbrains.jetpass.api.dashboard

/**
 * A dashboard shared with the members of a project team.
 */
interface ProjectTeamDashboardPermission : DashboardPermission
