// Stand-in for the entity store library's XdEnumEntityType: an entity type with a fixed set of named
// constants (declared with enumField), each kept as one entity found by its name.
package kotlinx.dnq.enum_

import jetbrains.exodus.query.PropertyEqual
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.store.container.StoreContainer
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

abstract class XdEnumEntityType<T : XdEnumEntity>(entityTypeName: String, storeContainer: StoreContainer) :
    XdNaturalEntityType<T>(entityTypeName, storeContainer) {

    private val constants = LinkedHashMap<String, T.() -> Unit>()

    /** The constant named after the property; it is created in the current session when missing. */
    fun enumField(init: T.() -> Unit): EnumFieldProvider<T> = EnumFieldProvider(init)

    inner class EnumFieldProvider<E : XdEnumEntity>(private val init: E.() -> Unit) {
        @Suppress("UNCHECKED_CAST")
        operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, E> {
            constants[property.name] = init as T.() -> Unit
            return ReadOnlyProperty { _, _ -> get(property.name) as E }
        }
    }

    fun get(name: String): T {
        val session = entityStore.threadSession ?: throw IllegalStateException("There's no current session to read $entityType.$name")
        val found = session.getAll(entityType).firstOrNull { PropertyEqual(XdEnumEntity.ENUM_CONST_NAME_FIELD, name).matches(it) }
        if (found != null) return wrap(found)
        val init = constants[name] ?: throw IllegalArgumentException("$entityType has no constant $name")
        return wrap(session.newEntity(entityType)).apply {
            entity.setProperty(XdEnumEntity.ENUM_CONST_NAME_FIELD, name)
            init()
        }
    }

    /** Creates the constants that the store does not have yet. */
    override fun initEntityType() {
        constants.keys.forEach { get(it) }
    }
}
