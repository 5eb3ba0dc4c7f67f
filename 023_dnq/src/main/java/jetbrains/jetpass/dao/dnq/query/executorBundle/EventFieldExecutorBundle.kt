/*
 * Registers the filter keywords and default sorting for audit events, each query call binding a
 * keyword and value pattern to a lambda that narrows all events. Sorting is descending on
 * timestamp, then on id. "author" and "target" are registered several times, once per kind of
 * object their value can name, through the two helper methods below.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.gt
import kotlinx.dnq.query.le
import kotlinx.dnq.query.lt
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
class EventFieldExecutorBundle: XdFieldExecutorBundle<XdEvent>(XdEvent) {
  init {
    sort(XdEvent::timestamp, ascending = false)
    sort(XdEvent::id, ascending = false)
    queryAuthor(QValue.user)
    queryAuthor(QValue.group)
    queryAuthor(QValue.service)

    queryLinkEquals(property = XdEvent::type, pattern = QValue.auditEventType,
            description = "Events of the given type created, updated or deleted", propertyName = "event")

    query("entityType", QValue.entityType, description = "Events with the entities of the given type") { type: List<String> ->
      XdEvent.getEventsForTargetType(type)
    }

    // Compares the raw value with targetId, whereas queryTarget compares the uuid of a resolved
    // object.
    queryPropertyEquals(property = XdEvent::targetId, pattern = QValue.value,
            description = "Events with the given event target", uiFieldName = "target")
    queryTarget(QValue.authModule)
    queryTarget(QValue.role)
    queryTarget(QValue.service)
    queryTarget(QValue.user)
    queryTarget(QValue.group)

    // Time bounds are strict on both sides, so an event exactly at the given instant matches
    // neither "before" nor "after".
    query("before", QValue.dateTime, "Events before the given moment") { instant ->
      XdEvent.all().query(XdEvent::timestamp lt instant)
    }
    // Id bounds differ: with 10, beforeId keeps id 10 but afterId starts at 11.
    query("beforeId", QValue.number, "Events before the given id (inclusive)") {
      XdEvent.all().query(XdEvent::id le it)
    }
    query("after", QValue.dateTime, "Events after the given moment") { instant ->
      XdEvent.all().query(XdEvent::timestamp gt instant)
    }
    query("afterId", QValue.number, "Events after the given id (exclusive)") {
      XdEvent.all().query(XdEvent::id gt it)
    }
  }

  /**
   * V must be an XdUUIDObject so its uuid can be compared with targetId.
   */
  fun <V: XdUUIDObject> queryTarget(pattern: ValuePattern<V>) {
    query("target", pattern, "Events with the given event target") {
      XdEvent.all().query(XdEvent::targetId eq it.uuid)
    }
  }

  /**
   * Matches on the uuid of the resolved user, group or service against authorUUID.
   */
  fun <V: XdUUIDObject> queryAuthor(pattern: ValuePattern<V>) {
    query("author", pattern, "Events triggered by the user, group or service") {
      XdEvent.all().query(XdEvent::authorUUID eq it.uuid)
    }

  }

}
