// Part of the stand-in for the entity store library's queries: a node that reads a typed property of each
// entity (through its Kotlin getter, so computed properties work too) and tests the value.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty1

class XdPropertyNode<R : XdEntity, V>(val property: KProperty1<R, V>, private val description: String, private val test: (V?) -> Boolean) : NodeBase() {
    /**
     * The library instead queries the stored name, not the getter.
     */
    override fun matches(entity: Entity): Boolean = test(readProperty(entity.toXd(), property))
    override fun toString() = "${property.name} $description"

    companion object {
        /** The value, or null when the property can't be read (such as a required link that is not set). */
        fun <R : XdEntity, V> readProperty(entity: R, property: KProperty1<R, V>): V? =
            try { property.get(entity) } catch (e: ClassCastException) { null } catch (e: IllegalStateException) { null }
    }
}
