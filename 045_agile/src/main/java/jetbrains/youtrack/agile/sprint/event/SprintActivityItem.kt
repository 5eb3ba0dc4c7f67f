/*
 * Activity item for sprint-link changes: the event's added and removed links are each wrapped as
 * REST Sprint objects through wrapLink.
 */
package jetbrains.youtrack.agile.sprint.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.event.gaprest.impl.MultiValueActivityItem
import jetbrains.youtrack.gaprest.db.XodusDatabase

@RestPublic
open class SprintActivityItem(_event: Event? = null) : MultiValueActivityItem<Sprint>(_event) {

    override fun getRemoved(): List<Sprint> = event.removedLinks.map { wrapLink(it) }

    override fun getAdded(): List<Sprint> = event.addedLinks.map { wrapLink(it) }

    /**
     * Each call wraps the raw entity through XodusDatabase.
     */
    override fun wrapLink(linkedEntity: Entity): Sprint = XodusDatabase.wrap(Sprint::class.java, linkedEntity)
}
