/*
 * Describes one change event on an entity identified by a uuid: its event type, target id and list
 * of field changes. Events on the same target can be folded together with merge, which changes
 * this instance in place and returns it. The result is then stored through createEvent or printed
 * as tab-indented text, with one line for the event and one line for each field change.
 */
package jetbrains.jetpass.userManagement.persistence.event.change

import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventOwnerDescriptor
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventType
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.util.entityType
import mu.KLogging
import org.apache.commons.lang.StringUtils
import org.joda.time.DateTime

class EventData(type: XdEventType, targetType: XdEntityType<out XdUUIDObject>, val targetId: String, target: XdUUIDObject, changes: List<FieldChangeData>, val ignoredSince: APIVersion? = null) :
        Data(target.presentation, targetType.entityTypeId, target.entityId) {

    /**
     * Takes the entity type from the target's runtime class and the target id from its uuid, so
     * callers only pass the entity itself.
     */
    constructor(type: XdEventType, target: XdUUIDObject, changes: List<FieldChangeData>, ignoredSince: APIVersion? = null) :
            this(type, target::class.entityType, target.uuid, target, changes, ignoredSince)

    companion object: KLogging()

    var type: XdEventType = type

    val targetType: XdEntityType<XdUUIDObject> = targetType

    var changes: List<FieldChangeData> = changes

    fun merge(that: EventData): EventData {
        // A mismatch in entity type or target is only logged as a warning; the merge still goes
        // ahead.
        if (typeId != that.typeId) {
            logger.warn { "Merged events \'$presentation\' and \'${that.presentation}\' have different entity types \'$entityType <$typeId>\' != \'${that.entityType} <${that.typeId}>\'" }
        }
        if (targetId != that.targetId) {
            logger.warn { "Merged events \'$presentation\' and \'${that.presentation}\' have different targets \'$targetId\' != \'${that.targetId}\'" }
        }
        // An update takes the type of the event merged into it
        if (type == XdEventType.UPDATE) {
            type = that.type
        }
        // Field changes from both events are grouped by their merge key and folded with this
        // event's entries first, so the result has one entry per key.
        changes = FieldChangeData.mergeRecursively(changes.asSequence(), that.changes.asSequence())
        return this
    }

    fun createEvent(descriptor: XdEventOwnerDescriptor?, timestamp: DateTime?): XdEvent = XdEvent.new(this, descriptor, timestamp)

    override fun <A : Appendable> print(appendable: A, indent: Int): A {
        val offset = StringUtils.repeat("\t", indent)
        appendable.append(offset + type.name + ": $entityType[$targetId]($presentation)")
        // Sorting by field name makes the printed order independent of merge order, and each
        // change is indented one tab deeper than the event line.
        changes.sortedBy { it.fieldName }.forEach {
            appendable.append('\n')
            it.print(appendable, indent + 1)
        }
        return appendable
    }
}
