/*
 * Gives workflow scripts a read-only "ordinal" property for sprints. The value is computed on each
 * read from the board's current sprints. The property never reports a change, has no links or
 * nested properties, and throws on writes.
 */
package jetbrains.youtrack.agile.workflow

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

/** A sprint's "ordinal" for scripts: its place among its board's sprints by start (unscheduled ones last), then name. */
internal class SprintOrdinalPropertyValueResolver(@Suppress("UNUSED_PARAMETER") iterableWrapperFactory: IterableWrapperFactory?) : PropertyValueResolver {
    override fun getPropertyName() = "ordinal"

    override fun get(entity: Entity): Any {
        val sprint = entity.toXd<XdSprint>()
        // Sprints are sorted by start time, with unset starts after all set ones, and ties are
        // broken by name; the index is zero-based. Example: A starting at 5, B with no start and C
        // starting at 2 give C=0, A=1, B=2.
        return sprint.agile.sprints.asSequence().sortedWith(compareBy<XdSprint, Long?>(nullsLast()) { it.start }.thenBy { it.name })
                .indexOf(sprint)
    }

    override fun has(entity: Entity) = true

    override fun getAddedLinks(entity: TransientEntity) = WorkflowSequence(emptyList())

    override fun getRemovedLinks(entity: TransientEntity) = WorkflowSequence(emptyList())

    /**
     * The value is derived rather than stored, so the old value is simply the current one.
     */
    override fun getOldValue(entity: TransientEntity): Any? = get(entity)

    override fun isChanged(entity: TransientEntity) = false

    /**
     * The property is readable by anyone and writable by no one.
     */
    override fun isAccessible(entity: Entity, user: Entity?, write: Boolean) = !write

    override fun set(source: Entity, value: Any?) = throw UnsupportedOperationException("A sprint's ordinal follows its start")

    /**
     * The property has no sub-properties, so every nested name resolves to null.
     */
    override fun resolveProperty(propName: String): PropertyValueResolver? = null
}
