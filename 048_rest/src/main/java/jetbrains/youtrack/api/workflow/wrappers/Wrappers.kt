package jetbrains.youtrack.api.workflow.wrappers

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData

/** Entities as a workflow script reads them: in order, not to be changed. */
class WorkflowSequence(private val values: Iterable<Entity>) : Iterable<Entity> by values

/** Reads and writes a property of entities for workflow scripts, and tells how it changed in the transaction. */
interface PropertyValueResolver {
    fun getPropertyName(): String

    fun get(entity: Entity): Any?

    fun has(entity: Entity): Boolean

    /**
     * Links added in the current transaction; the entity must be transient for these to be known.
     */
    fun getAddedLinks(entity: TransientEntity): WorkflowSequence

    fun getRemovedLinks(entity: TransientEntity): WorkflowSequence

    /**
     * This is the value before the current transaction's changes.
     */
    fun getOldValue(entity: TransientEntity): Any?

    fun isChanged(entity: TransientEntity): Boolean

    /**
     * write true asks about changing the value, false about reading it; user may be null.
     */
    fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean

    fun set(source: Entity, value: Any?)

    /** The resolver of a property of this property's values; null when they have none of the name. */
    fun resolveProperty(propName: String): PropertyValueResolver?
}

/** Wraps the values of a many-valued property so that a script can add and remove them. */
interface IterableWrapperFactory {
    fun getMutableIterableWrapper(entity: Entity, resolver: PropertyValueResolver, values: Iterable<Entity>): Any
}

/** Makes the resolver of one property of one entity type (a part's property that scripts see, such as an issue's sprints). */
interface SpecificPropertyValueResolverFactory {
    /**
     * Together with getPropertyName, this picks the entity type and property this factory serves.
     */
    fun getTypeName(): String

    fun getPropertyName(): String

    fun create(iterableWrapperFactory: IterableWrapperFactory?, project: Entity, entityMetaData: EntityMetaData, propertyName: String): PropertyValueResolver
}
