package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.pojo.GapNullPropertyException
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.jvmErasure

/**
 * A value that is never null: until it is set it comes from the initializer, and without one
 * reading it fails.
 */
class NotNull<Self : Entity, Target>(meta: PropertyMetaData<Self, Target> = simple(), private val initializer: (() -> Target)?)
    : PropertyDelegate<Self, Target>(meta) {
    private var value: Target? = null
    private var set = false

    /**
     * Whether the value was set or initialized on the entity.
     */
    @Suppress("UNUSED_PARAMETER")
    fun valueSet(entity: Entity) = set

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Self, property: KProperty<*>): Target {
        // A POJO keeps its values in its map, so this delegate's value and set flag are never used
        // for it.
        if (thisRef is POJO) {
            return getPojo(thisRef, property)
        }
        // The initializer runs only on the first read of an unset value, and its result is kept.
        // With no initializer, that read throws GapNullPropertyException.
        if (!set) {
            value = (initializer ?: throw GapNullPropertyException(property.name, thisRef.javaClass)).invoke()
            set = true
        }
        return value as Target
    }

    override fun setValue(thisRef: Self, property: KProperty<*>, value: Target) {
        if (thisRef is POJO) {
            @Suppress("UNCHECKED_CAST")
            (thisRef.map as MutableMap<String, Target>)[property.name] = value
        } else {
            this.value = value
            set = true
            // provide is called only after value and set have been updated.
            thisRef.provide(property)
        }
    }

    /**
     * The copy keeps a value that was set. An unset copy stays unset and reads through the same
     * initializer.
     */
    override fun cloneWith(meta: PropertyMetaData<Self, Target>): PropertyDelegate<Self, Target> =
            NotNull(meta, initializer).also { if (set) { it.value = value; it.set = true } }
}

/**
 * The value of the property as the POJO's map holds it; an entity given as a JSON object (alone or in a list) is read
 * as the property's entity class.
 */
@Suppress("UNCHECKED_CAST")
fun <Target> getPojo(thisRef: POJO, property: KProperty<*>): Target {
    val value = thisRef.map[property.name]
    val type = property.returnType.jvmErasure.java
    // For a collection, the entity class comes from its first type argument: List<User> gives
    // User. A type that is not an entity gives null, and the map value is returned as it is.
    val entityClass = (if (Collection::class.java.isAssignableFrom(type)) property.returnType.arguments.firstOrNull()?.type?.jvmErasure?.java else type)
            ?.takeIf { Entity::class.java.isAssignableFrom(it) }
    return (if (entityClass != null) adapt(value, entityClass as Class<Any>) else value) as Target
}
