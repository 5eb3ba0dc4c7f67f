/*
 * Registers event_sprint.ftl as an event component template. Its category is looked up by the bean
 * name "sprintCategory" on every access rather than stored.
 */
package jetbrains.youtrack.agile.sprint.notifications

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventComponentTemplateDescriptor
import org.springframework.stereotype.Component

@Component
class EventSprintsTemplate : EventComponentTemplateDescriptor("event_sprint.ftl") {

    override val eventCategory: EventCategory
        get() = ServiceLocator.getBean("sprintCategory") as EventCategory
}
