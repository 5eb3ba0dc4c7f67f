/*
 * Marshals tag add and remove events. The current form wraps the event in a tag change object, and
 * the compatible form lists removed and added tags by name under the event's member name.
 */
package jetbrains.youtrack.rest.event.marshaller

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.rest.event.ChangeFieldVO
import jetbrains.youtrack.rest.event.ChangeVO
import jetbrains.youtrack.rest.event.CompatibleFieldVO
import jetbrains.youtrack.rest.event.TagChangeVO
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class TagEventMarshaller : EventMarshaller {
    @Autowired
    private lateinit var tagsCategory: EventCategory

    override fun getCategory(): EventCategory = tagsCategory

    override fun marshall(event: Event): ChangeVO {
        return TagChangeVO(event)
    }

    /**
     * Every linked entity is read as an XdIssueTag. Because map keeps the iteration order and any
     * repeats, the names match the event's link collections one for one.
     */
    override fun marshallCompat(event: Event): CompatibleFieldVO {
        return ChangeFieldVO(
                event.memberName,
                event.removedLinks.map { it.toXd<XdIssueTag>().name },
                event.addedLinks.map { it.toXd<XdIssueTag>().name }
        )
    }
}
