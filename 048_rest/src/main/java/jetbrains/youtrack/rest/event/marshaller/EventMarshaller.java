package jetbrains.youtrack.rest.event.marshaller;

import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;
import jetbrains.youtrack.rest.event.ChangeVO;
import jetbrains.youtrack.rest.event.CompatibleFieldVO;

/** Shows the events of one category: as a change of the event history, and in the older form of a field. */
public interface EventMarshaller {
    /**
     * The category of events that this marshaller is chosen for.
     */
    EventCategory getCategory();

    ChangeVO marshall(Event event);

    CompatibleFieldVO marshallCompat(Event event);
}
