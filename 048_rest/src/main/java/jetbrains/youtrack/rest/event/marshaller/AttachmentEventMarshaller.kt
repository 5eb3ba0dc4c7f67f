/*
 * Marshals events of the injected attachments category both as a history change and in the older
 * field form; it only wraps the event, and each view reads what it needs from it.
 */
package jetbrains.youtrack.rest.event.marshaller

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.rest.event.AttachmentChangeFieldVO
import jetbrains.youtrack.rest.event.AttachmentChangeVO
import jetbrains.youtrack.rest.event.ChangeVO
import jetbrains.youtrack.rest.event.CompatibleFieldVO
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/** An attachment added to an issue or removed from it, shown with the attachment. */
@Component
class AttachmentEventMarshaller : EventMarshaller {
    @Autowired
    private lateinit var attachmentsCategory: EventCategory

    /**
     * The lateinit field throws if this is called before injection.
     */
    override fun getCategory(): EventCategory = attachmentsCategory

    override fun marshall(event: Event): ChangeVO = AttachmentChangeVO(event)

    override fun marshallCompat(event: Event): CompatibleFieldVO = AttachmentChangeFieldVO(event)
}
