/*
 * Collects the event data produced by one commit, merging entries for the same entity, and writes
 * them as one persistent event bundle stamped with the author and commit time. Insertion order is
 * kept within each event type.
 */
package jetbrains.jetpass.userManagement.persistence.event.change

import java.text.SimpleDateFormat
import java.util.TimeZone
import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventType
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdPersistentEventBundle
import org.joda.time.DateTime

class DataSet(
  private val commitTime: DateTime?,
  private val owner: EventOwner?
) {
  private val id2data = LinkedHashMap<Pair<String, APIVersion?>, EventData>()

  fun addEvent(event: EventData) {
    val id = event.fullId to event.ignoredSince
    // The key pairs the entity id with ignoredSince, so one entity under two versions stays as two
    // entries. A repeated key merges into the entry already held.
    id2data[id] = id2data[id]?.let { it.merge(event) } ?: event
  }

  fun addEvents(events: Iterable<EventData>) = events.forEach { addEvent(it) }

  fun save() {
    if (!isEmpty()) {
      val author = owner?.createDescriptor()
      val bundle = XdPersistentEventBundle.new(author, commitTime)
      val eventsByType = id2data.values.groupBy { it.type }
      // Saves creations, then updates, then removals; events of any other type are left out.
      listOf(
        XdEventType.CREATE,
        XdEventType.UPDATE,
        XdEventType.REMOVE
      ).forEach { eventType ->
        eventsByType[eventType]?.forEach { event ->
          bundle.events.add(event.createEvent(author, commitTime))
        }
      }
    }
  }

  fun isEmpty() = id2data.isEmpty()

  override fun toString() =
    StringBuilder().apply {
      if (!isEmpty()) {
        append("Update by $owner @${commitTime?.formatDate()}")
        id2data.values.forEach {
          append('\n')
          it.print(this, 1)
        }
      } else {
        append("No changes produced")
      }
    }.toString()

  fun DateTime.formatDate(): String {
    // Formats in the JVM's default time zone, with its offset.
    val formattter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    formattter.timeZone = TimeZone.getDefault()
    return formattter.format(toDate())
  }
}
