package jetbrains.youtrack.agile.rest

import javax.ws.rs.NotFoundException
import jetbrains.charisma.main.findById
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.delegate.IterableValueWithSubResources
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlin.reflect.KProperty1
import kotlinx.dnq.toXd

class LastVisitedSprintSubResource(private val parent: AgileUserProfile,
                                   private val property: KProperty1<*, *>,
                                   entity: Entity,
                                   superProperty: KProperty1<*, *>) : IterableValueWithSubResources<AgileUserProfile, Sprint>(
        entity,
        superProperty) {

    /**
     * The id names a board, not a sprint; the result is the caller's last visited sprint on that
     * board.
     */
    override fun getElementById(id: String): Any {
        val agile = findById(Agile::class, id)
        val entity = agile?.entity

        // A missing or removed board, no profile, or no last visited sprint, or one that was
        // removed, all give NotFoundException.
        if (entity != null && !entity.isRemoved) {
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
