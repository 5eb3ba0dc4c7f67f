/*
 * Defines the base entity type whose JSON type tag is handled by a custom resolver and whose
 * identity for equality and hashing is its id. Subclasses override provides, provide and
 * updateFrom. The defaults report every property as present and do nothing on provide or update.
 */
package jetbrains.gap.resource

import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver
import jetbrains.gap.resource.pojo.CustomTypeId
import jetbrains.gap.resource.pojo.GapTypeIdResolver
import jetbrains.gap.resource.pojo.isShortAndCustomNamesEnabled
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

@JsonTypeIdResolver(GapTypeIdResolver::class)
/*
    Note that Entity.`$type` actually may differ from simple class name.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.CUSTOM, include=JsonTypeInfo.As.EXISTING_PROPERTY, property="\$type")
@Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
abstract class Entity  {

    companion object {
        val clazz = Entity::class.java
    }

    open val `$type`: String
        get() {
            return if (isShortAndCustomNamesEnabled) {
                getTypeId(javaClass)
            } else {
                javaClass.name
            }
        }

    abstract val id: String

    open fun <X, Y> provides(property: KProperty1<X, Y?>) = provides(name = property.name)

    open fun provides(name: String): Boolean = true

    open fun provide(name: String) { }

    fun provide(property: KProperty<*>) { provide(property.name) }

    open fun updateFrom(that: Entity) {}

    /**
     * Two entities are equal whenever their ids match, even if their concrete classes differ.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Entity) {
            return this.id == other.id
        }
        return false
    }

    override fun hashCode(): Int {
        // note that `id` is immutable
        return this.id.hashCode()
    }
}

/**
 * Uses the id from a CustomTypeId annotation when the class has one, and otherwise the simple
 * class name.
 */
fun getTypeId(javaClass: Class<*>) = javaClass.getAnnotation(CustomTypeId::class.java)?.id ?: javaClass.simpleName
