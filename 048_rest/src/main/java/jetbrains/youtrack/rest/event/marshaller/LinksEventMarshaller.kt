/*
 * Turns issue-link change events into REST change objects, in both a current form and an older
 * compatible form. Both paths cast the injected category to LinksCategory and ask it for the
 * event's link direction. A null direction produces no output. The compatible form rebuilds each
 * removed and added linked entity as a LinkImpl seen from the event's target issue.
 */
package jetbrains.youtrack.rest.event.marshaller

import jetbrains.charisma.links.persistent.LinkImpl
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.event.category.issue.LinksCategory
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.rest.event.ChangeVO
import jetbrains.youtrack.rest.event.CompatibleFieldVO
import jetbrains.youtrack.rest.event.IssueLinkChangeVO
import jetbrains.youtrack.rest.event.LinkChangeFieldVO
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class LinksEventMarshaller : EventMarshaller {
    @Autowired
    private lateinit var linksCategory: EventCategory

    override fun getCategory(): EventCategory = linksCategory

    /**
     * The role name comes from the same direction, so an event with no direction returns null
     * instead of a change object.
     */
    override fun marshall(event: Event): ChangeVO? = (category as LinksCategory).getLinkDirection(event)?.let { direction ->
        IssueLinkChangeVO((category as LinksCategory).getRoleName(direction), event)
    }

    override fun marshallCompat(event: Event): CompatibleFieldVO? {
        val cat = category as LinksCategory
        return cat.getLinkDirection(event)?.let { direction ->
            LinkChangeFieldVO(
                    event.target.toXd<XdIssue>().let { from ->
                        event.removedLinks.map { LinkImpl(direction.linkPrototype(), from.entity, it, direction.outward()) }
                    },
                    event.target.toXd<XdIssue>().let { from ->
                        event.addedLinks.map { LinkImpl(direction.linkPrototype(), from.entity, it, direction.outward()) }
                    }
            )

        }
    }
}
