/*
 * Resolves one element of a user profile's sprint collection by agile board id. It finds the
 * board, asks the profile for the last sprint visited on that board, and wraps that sprint as a
 * sub-resource.
 */
package jetbrains.youtrack.agile.rest

import com.jetbrains.teamsys.dnq.database.EntityOperations
import javax.ws.rs.NotFoundException
import jetbrains.charisma.main.findById
import jetbrains.gap.resource.components.impl.delegate.IterableValueWithSubResources
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlin.reflect.KProperty1
import kotlinx.dnq.toXd

class LastVisitedSprintSubResource(parent: AgileUserProfile,
                                   property: KProperty1<AgileUserProfile, Iterable<Sprint>>) : IterableValueWithSubResources<AgileUserProfile, Sprint>(
        parent,
        property) {

    /**
     * The id is an agile board id, not a sprint id. A missing or removed board, an absent profile,
     * or a missing or removed sprint all end in NotFoundException.
     */
    override fun getElementById(id: String): Any {
        val agile = findById(Agile::class, id)
        val entity = agile?.entity

        if (entity != null && !EntityOperations.isRemoved(entity)) {
            val profile = parent.profile
            val sprint = profile?.getLastVisitedSprint(entity.toXd())

            when {
                sprint == null || sprint.isRemoved -> throw NotFoundException()
                else -> return getElementResource(XodusDatabase.wrap(Sprint::class.java, sprint.entity))
            }
        }

        throw NotFoundException()
    }
}
