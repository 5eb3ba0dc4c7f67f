package jetbrains.jetpass.api.authority

/**
 * A user seen as a member of a team: how the user came into the team.
 */
interface ProjectTeamMember : User {
    val teamGroups: Iterable<UserGroup>
    /**
     * True when the user was added to the team directly; teamGroups lists the groups that brought
     * the user in.
     */
    val isTeamOwnUser: Boolean
}
