package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.metadata.getPojo
import jetbrains.gap.resource.metadata.simple
import jetbrains.gap.resource.pojo.POJO
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.size
import kotlinx.dnq.toXd
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.jvmErasure

/*
 * The links of a REST entity kept in the store: each is served by the property of the typed stored entity that is
 * stored under the same name, so the typed entity keeps both ends of a link and its parents and children in step.
 */

/** The typed entity's property stored under the name (its own name unless it is stored under another). */
@Suppress("UNCHECKED_CAST")
internal fun XdEntity.propertyStoredAs(name: String): KProperty1<XdEntity, Any?> {
    // Searches the class and its superclasses up to Any for a declared property stored under the
    // name; e.g. a Kotlin property foo stored as "bar" is found for "bar". With no match the name
    // is used as the Kotlin name.
    val kotlinName = generateSequence<Class<*>>(javaClass) { it.superclass }.takeWhile { it != Any::class.java }
            .firstNotNullOfOrNull { cls -> XdModel.declaredProperties(cls).entries.firstOrNull { it.value.dbName == name }?.key } ?: name
    // Throws NoSuchElementException when the class has no member of that name.
    return this::class.memberProperties.first { it.name == kotlinName } as KProperty1<XdEntity, Any?>
}

/** The stored entity of a REST entity given in a request, as a typed entity. */
internal fun DatabaseEntity.toStoredXd(): XdEntity = XodusDatabase.find(this).entity.toXd()

/** A link to one entity, shown as the REST entity of [type]. */
class LinkToOne<Self : DatabaseEntity, Target : DatabaseEntity?>(private val type: Class<out DatabaseEntity>, meta: PropertyMetaData<Self, Target> = simple())
    : PropertyDelegate<Self, Target>(meta) {

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Self, property: KProperty<*>): Target {
        // A request body has no stored entity; the value comes from its map.
        if (thisRef is POJO) return getPojo(thisRef, property)
        val xd = thisRef.entity.toXd<XdEntity>()
        // An empty link reads as null; otherwise a new wrapper of type is made on every read.
        return (xd.propertyStoredAs(name(property)).get(xd) as XdEntity?)?.let { XodusDatabase.wrap(type, it.entity) } as Target
    }

    @Suppress("UNCHECKED_CAST")
    override fun setValue(thisRef: Self, property: KProperty<*>, value: Target) {
        // A request body keeps the value under the Kotlin name, not the stored name.
        if (thisRef is POJO) {
            (thisRef.map as MutableMap<String, Any?>)[property.name] = value
            return
        }
        // Setting throws when the typed property is read-only; a REST value is first resolved
        // through find.
        val xd = thisRef.entity.toXd<XdEntity>()
        (xd.propertyStoredAs(name(property)) as KMutableProperty1<XdEntity, Any?>).set(xd, value?.toStoredXd())
    }

    override fun cloneWith(meta: PropertyMetaData<Self, Target>): PropertyDelegate<Self, Target> = LinkToOne(type, meta)
}

/** A link to many entities, shown as a live collection of the REST entities of [type]. */
class LinkToMany<Self : DatabaseEntity, Target : DatabaseEntity>(private val type: Class<Target>, meta: PropertyMetaData<Self, Collection<Target>> = simple())
    : PropertyDelegate<Self, Collection<Target>>(meta) {

    override fun getValue(thisRef: Self, property: KProperty<*>): Collection<Target> {
        // A request body without this property reads as an empty list.
        if (thisRef is POJO) return getPojo<Collection<Target>?>(thisRef, property) ?: emptyList()
        val xd = thisRef.entity.toXd<XdEntity>()
        @Suppress("UNCHECKED_CAST")
        return StoredCollection(storedProperty(xd, property).get(xd) as XdMutableQuery<XdEntity>, type)
    }

    /** The typed entity's property that serves this link. */
    fun storedProperty(xd: XdEntity, property: KProperty<*>) = xd.propertyStoredAs(name(property))

    @Suppress("UNCHECKED_CAST")
    override fun setValue(thisRef: Self, property: KProperty<*>, value: Collection<Target>) {
        if (thisRef is POJO) {
            (thisRef.map as MutableMap<String, Any?>)[property.name] = value
            return
        }
        (getValue(thisRef, property) as MutableCollection<Target>).apply {
            // Copied first because value may be this very collection; clearing before copying
            // would leave nothing to add.
            val targets = value.toList()
            // Clearing removes the targets one by one through the iterator.
            clear()
            addAll(targets)
        }
    }

    override fun cloneWith(meta: PropertyMetaData<Self, Collection<Target>>): PropertyDelegate<Self, Collection<Target>> = LinkToMany(type, meta)
}

/** The targets of a link as REST entities; adding and removing change the link. */
class StoredCollection<Target : DatabaseEntity>(private val query: XdMutableQuery<XdEntity>, private val type: Class<Target>) : AbstractMutableCollection<Target>() {
    override val size: Int get() = query.size()

    override fun iterator(): MutableIterator<Target> {
        // Copied to a list first, so removing while iterating does not change the walk.
        val items = query.asSequence().toList().iterator()
        return object : MutableIterator<Target> {
            var last: XdEntity? = null
            override fun hasNext() = items.hasNext()
            override fun next(): Target = items.next().also { last = it }.let { XodusDatabase.wrap(type, it.entity) }
            override fun remove() {
                // Throws when next was never called.
                query.remove(last ?: throw IllegalStateException())
            }
        }
    }

    override fun add(element: Target): Boolean {
        // Always reports a change, even for a target already linked.
        query.add(element.toStoredXd())
        return true
    }
}

/** A link to one entity of the class; `.by(name)` names the stored link when it differs. */
fun <Target : DatabaseEntity> directed(type: KClass<Target>): Delegate<DatabaseEntity, Target?> = LinkToOne(type.java)

/**
 * A link to many entities of the class, as a live collection; `.by(name)` names the stored link.
 */
fun <Target : DatabaseEntity> directed_many(type: KClass<Target>): Delegate<DatabaseEntity, Collection<Target>> = LinkToMany(type.java)

/** A link to one entity whose opposite end is the given property; the target is the REST entity of the property's type. */
inline fun <reified Target : DatabaseEntity> bidir(@Suppress("UNUSED_PARAMETER") opposite: KProperty1<*, *>): Delegate<DatabaseEntity, Target?> =
        LinkToOne(Target::class.java)

/** The single child held in the link; its parent link is the given property of the child's REST class. */
@Suppress("UNCHECKED_CAST")
fun <Child : DatabaseEntity> child(parentProperty: KProperty1<Child, *>): Delegate<DatabaseEntity, Child?> =
        LinkToOne(parentProperty.parameters.first().type.jvmErasure.java as Class<Child>)

/** The children held in the link (stored as [name] when given); their parent link is the given property. */
fun <Child : DatabaseEntity> child_many(type: KClass<Child>, @Suppress("UNUSED_PARAMETER") parentProperty: KProperty1<*, *>, name: String? = null): Delegate<DatabaseEntity, Collection<Child>> =
        LinkToMany<DatabaseEntity, Child>(type.java).let { if (name != null) it.by(name) else it }

/** The children held in the link; their parent link is the given property, whose type is the holder's class. */
@JvmName("childManyOfParent")
fun <Self : DatabaseEntity, Child : DatabaseEntity> child_many(type: KClass<Child>, @Suppress("UNUSED_PARAMETER") parentProperty: KProperty1<Child, Self?>,
                                                              name: String? = null): Delegate<Self, Collection<Child>> =
        LinkToMany<Self, Child>(type.java).let { if (name != null) it.by(name) else it }

/** The parent that holds the entity among the children of the given property. */
@Suppress("UNCHECKED_CAST")
fun <Parent : DatabaseEntity> parent_many(childrenProperty: KProperty1<Parent, *>): Delegate<DatabaseEntity, Parent?> =
        LinkToOne(childrenProperty.parameters.first().type.jvmErasure.java as Class<Parent>)

/** As [parent_many], for a parent given by class that holds a single child. */
fun <Parent : DatabaseEntity, Child : DatabaseEntity> parent_wrapper(type: Class<Parent>, @Suppress("UNUSED_PARAMETER") childProperty: KProperty1<Parent, Child?>): Delegate<Child, Parent?> =
        LinkToOne(type)

/** As [parent_many], for a parent given by class that holds many children. */
fun <Parent : DatabaseEntity, Child : DatabaseEntity> parent_many_wrapper(type: Class<Parent>, @Suppress("UNUSED_PARAMETER") childrenProperty: KProperty1<Parent, Collection<Child>>): Delegate<Child, Parent?> =
        LinkToOne(type)
