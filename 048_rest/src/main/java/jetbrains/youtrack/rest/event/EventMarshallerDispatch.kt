/*
 * Spring service that routes an event to the EventMarshaller registered for its category, which
 * turns it into a ChangeVO or a CompatibleFieldVO.
 */
package jetbrains.youtrack.rest.event

import javax.annotation.PostConstruct

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.rest.event.marshaller.EventMarshaller

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("eventMarshaller")
class EventMarshallerDispatch {

    @Autowired
    private var marshallers: List<EventMarshaller> = listOf()

    private lateinit var cache: Map<EventCategory, EventMarshaller>

    @PostConstruct
    fun setup() {
        // Runs after injection, so the list is filled; if two marshallers report the same
        // category, the later one in the list wins.
        cache = marshallers.associate { it.category to it }
    }

    /**
     * An unmapped category yields null rather than an error.
     */
    fun marshall(event: Event): ChangeVO? = cache[event.category]?.marshall(event)

    fun marshallCompat(event: Event): CompatibleFieldVO? = cache[event.category]?.marshallCompat(event)
}

val eventMarshaller: EventMarshallerDispatch get() = getEventMarshaller()
