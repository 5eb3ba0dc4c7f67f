package jetbrains.jetpass.api.security.access

import jetbrains.jetpass.api.security.ProjectRole

/**
 * A project role with the places it came from.
 */
interface SourcedProjectRole : ProjectRole {
    /**
     * One role can come from several sources at once.
     */
    val sources: Iterable<ProjectRoleSource>
}
