package jetbrains.youtrack.event.adapter

import jetbrains.youtrack.api.events.Event
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

/** A link event as the templates of notifications show it: the entities of [entityType] it removed and added. */
abstract class EntityAssociationEventAdapter<T : XdEntity>(val event: Event, val entityType: XdEntityType<T>) {
    /**
     * Null means no presentation. The plus and minus forms then show "".
     */
    abstract fun getEntityPresentation(entity: T): String?

    /** How an entity the event removed is shown. */
    open fun getMinusEntityPresentation(entity: T): String = getEntityPresentation(entity) ?: ""

    /** How an entity the event added is shown. */
    open fun getPlusEntityPresentation(entity: T): String = getEntityPresentation(entity) ?: ""

    /** The short form of a removed entity. */
    open fun getMinusEntitySmartPresentation(entity: T): String = getMinusEntityPresentation(entity)

    /** The short form of an added entity. */
    open fun getPlusEntitySmartPresentation(entity: T): String = getPlusEntityPresentation(entity)

    /** The title of the changed member. */
    open fun getName(): String = event.memberName ?: ""
}
