package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import kotlinx.dnq.query.toList

/**
 * Every user belongs to the global project through the All Users group, so the users its team
 * held one by one are taken out of it.
 */
class ReplaceGlobalTeamWithGroup : MigrationImpl() {
    override fun apply() {
        val team = XdGlobalProject.instance.team
        // Copied to a list first, so removals do not change the link being iterated.
        team.users.toList().forEach { team.users.remove(it) }
    }
}
