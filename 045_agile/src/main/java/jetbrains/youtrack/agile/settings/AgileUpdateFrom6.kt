/*
 * Maps an Agile to its projects, each passed through findSecured, keeping their order.
 */
package jetbrains.youtrack.agile.settings

import javax.ws.rs.BadRequestException

import jetbrains.charisma.persistent.Project
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.gaprest.db.util.findSecured

private object AgileUpdateFrom6 : (Agile) -> List<Project> {
    override fun invoke(it: Agile): List<Project> {
        // With no projects, this throws before findSecured runs, and the request fails with HTTP
        // 400.
        if (it.projects.isEmpty()) throw BadRequestException(Localization.agileWithNoProjects())
        return it.projects.map { it.findSecured<Project>() }
    }
}
