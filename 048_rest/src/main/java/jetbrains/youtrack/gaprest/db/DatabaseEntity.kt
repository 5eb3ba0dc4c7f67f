package jetbrains.youtrack.gaprest.db

import kotlinx.dnq.toXd
import kotlinx.dnq.XdEntity
import kotlin.reflect.jvm.jvmErasure
import kotlin.reflect.KMutableProperty1
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.metadata.simple
import jetbrains.gap.resource.pojo.POJO
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

/**
 * A REST entity kept in the tracker's store: its id is the stored entity's and its plain properties are read from
 * and written to the stored entity under their names. A POJO (a request's body) keeps plain values instead.
 */
abstract class DatabaseEntity : DelegateProvider<DatabaseEntity>() {
    /**
     * Set by XodusDatabase.wrap; reading id or any stored property before then throws.
     */
    lateinit var entity: Entity

    override val id: String get() = entity.toIdString()

    /**
     * A POJO, or a property given its own factory, keeps the base delegate; every other property
     * is read from and written to the stored entity.
     */
    override fun <Self : DatabaseEntity, Target> doCreateDelegate(initializer: (() -> Target)?, factory: (() -> Delegate<Self, Target>)?): Delegate<Self, Target> =
            if (this is POJO || factory != null) super.doCreateDelegate(initializer, factory) else StoredProperty(initializer = initializer)

    override fun <Self : DatabaseEntity, Target> doCreateNullableDelegate(factory: (() -> Delegate<Self, Target>)?): Delegate<Self, Target> =
            if (this is POJO || factory != null) super.doCreateNullableDelegate(factory) else StoredProperty(initializer = null)

    /** A flag that the store does not hold reads as false. */
    override fun <Self : DatabaseEntity> doCreateBooleanWrapper(initializer: (() -> Boolean)?): Delegate<Self, Boolean> =
            super.doCreateBooleanWrapper(initializer ?: { false })

    /**
     * The first parameter of a KProperty1 is its receiver, so the parent's class is the class that
     * declares the given property.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <Self : DatabaseEntity, Parent : jetbrains.gap.resource.Entity> doCreateParentDelegate(property: KProperty1<Parent, *>): Delegate<Self, Parent?> =
            if (this is POJO) super.doCreateParentDelegate(property)
            else StoredLink<Self, Parent?>(property.parameters.first().type.classifier.let { (it as kotlin.reflect.KClass<*>).java } as Class<out DatabaseEntity>)

    /** Deletes the stored entity. */
    open fun delete() {
        // Only the stored entity is deleted; links from it follow the store's own rules.
        entity.delete()
    }

    /** A plain property of the stored entity; an unset one reads as the initializer's value. */
    class StoredProperty<Self : DatabaseEntity, Target>(meta: PropertyMetaData<Self, Target> = simple(), private val initializer: (() -> Target)?)
        : PropertyDelegate<Self, Target>(meta) {
        /**
         * The cast is unchecked: a stored value of another type fails only where it is used.
         */
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Self, property: KProperty<*>): Target =
                (thisRef.entity.getProperty(name(property)) ?: initializer?.invoke()) as Target

        /**
         * Null deletes the property, so it reads back as the initializer's value; any other value
         * must be Comparable.
         */
        override fun setValue(thisRef: Self, property: KProperty<*>, value: Target) {
            if (value == null) thisRef.entity.deleteProperty(name(property)) else thisRef.entity.setProperty(name(property), value as Comparable<*>)
        }

        /**
         * The initializer is carried over, so a cloned delegate keeps the same default.
         */
        override fun cloneWith(meta: PropertyMetaData<Self, Target>): PropertyDelegate<Self, Target> = StoredProperty(meta, initializer)
    }

    /** A property of the typed stored entity; a stored entity in it is shown as the REST entity of the property's class. */
    class TypedProperty<Self : DatabaseEntity, Target>(private val xdProperty: KMutableProperty1<XdEntity, Any?>, meta: PropertyMetaData<Self, Target> = simple())
        : PropertyDelegate<Self, Target>(meta) {
        /**
         * A typed entity in the value becomes the REST class of the Kotlin property's return type;
         * other values pass through as they are.
         */
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Self, property: KProperty<*>): Target {
            val value = xdProperty.get(thisRef.entity.toXd())
            return (if (value is XdEntity) XodusDatabase.wrap(property.returnType.jvmErasure.java as Class<out DatabaseEntity>, value.entity) else value) as Target
        }

        /**
         * A REST entity goes through find, so a request body holding only an id is resolved to its
         * stored entity.
         */
        override fun setValue(thisRef: Self, property: KProperty<*>, value: Target) {
            xdProperty.set(thisRef.entity.toXd(), if (value is DatabaseEntity) XodusDatabase.find(value).entity.toXd<XdEntity>() else value)
        }

        override fun cloneWith(meta: PropertyMetaData<Self, Target>): PropertyDelegate<Self, Target> = TypedProperty(xdProperty, meta)
    }

    /** A link of the stored entity to one entity, shown as the REST entity of [type]. */
    class StoredLink<Self : DatabaseEntity, Target>(private val type: Class<out DatabaseEntity>, meta: PropertyMetaData<Self, Target> = simple())
        : PropertyDelegate<Self, Target>(meta) {
        /**
         * No link reads as null.
         */
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Self, property: KProperty<*>): Target =
                thisRef.entity.getLink(name(property))?.let { XodusDatabase.wrap(type, it) } as Target

        override fun setValue(thisRef: Self, property: KProperty<*>, value: Target) {
            // Null clears the link.
            thisRef.entity.setLink(name(property), (value as DatabaseEntity?)?.let { XodusDatabase.find(it).entity })
        }

        override fun cloneWith(meta: PropertyMetaData<Self, Target>): PropertyDelegate<Self, Target> = StoredLink(type, meta)
    }
}
