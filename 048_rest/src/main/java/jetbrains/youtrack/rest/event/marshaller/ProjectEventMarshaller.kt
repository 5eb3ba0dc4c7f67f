/*
 * Marshals project-change events by reusing the simple-property compatible form, with values shown
 * as project short names instead of raw property values.
 */
package jetbrains.youtrack.rest.event.marshaller

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.rest.event.ChangeVO
import jetbrains.youtrack.rest.event.ProjectChangeVO
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class ProjectEventMarshaller : SimplePropertyEventMarshaller() {
    @Autowired
    private lateinit var projectCategory: EventCategory

    override fun getCategory(): EventCategory = projectCategory

    override fun marshall(event: Event): ChangeVO = ProjectChangeVO(event)

    /**
     * Only the first removed entity counts, and the first added one below. With no entity the
     * presentation is null, and the base class then emits an empty list.
     */
    override fun getOldValuePresentation(e: Event): String? {
        return e.removedLinks.firstOrNull()?.toXd<XdProject>()?.shortName
    }

    override fun getNewValuePresentation(e: Event): String? {
        return e.addedLinks.firstOrNull()?.toXd<XdProject>()?.shortName
    }
}
