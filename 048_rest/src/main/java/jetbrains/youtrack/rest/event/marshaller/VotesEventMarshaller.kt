/*
 * Marshals total-vote events into a plain property change object and gives no compatible form.
 */
package jetbrains.youtrack.rest.event.marshaller

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.rest.event.ChangeVO
import jetbrains.youtrack.rest.event.CompatibleFieldVO
import jetbrains.youtrack.rest.event.PropertyChangeVO
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class VotesEventMarshaller : EventMarshaller {
    @Autowired
    private lateinit var totalVotesCategory: EventCategory

    override fun getCategory(): EventCategory = totalVotesCategory

    override fun marshall(event: Event): ChangeVO {
        return PropertyChangeVO(event)
    }

    /**
     * Null is returned for every event, so this marshaller never produces compatible-form output
     * for vote changes.
     */
    override fun marshallCompat(event: Event): CompatibleFieldVO? {
        return null;
    }
}
