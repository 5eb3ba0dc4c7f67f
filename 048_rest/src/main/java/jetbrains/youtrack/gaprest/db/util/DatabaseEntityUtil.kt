package jetbrains.youtrack.gaprest.db.util

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.wrapReflectionInvocation
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.LinkToMany
import jetbrains.youtrack.gaprest.db.helpers.propertyStoredAs
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.simple.XdLinkMeta
import kotlinx.dnq.toXd
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.jvm.isAccessible

/** The stored entity that the REST entity names. */
fun <T : DatabaseEntity> T.find(): T = XodusDatabase.find(this)

/** The stored entity that the REST entity names, when the caller may read it. */
fun <T : DatabaseEntity> T.findSecured(): T = find().also { (it as? Secured)?.assertAccess() }

/** Links the stored entity that [that] gives for the property, when [that] provides it. */
@Suppress("UNCHECKED_CAST")
fun <Source : DatabaseEntity> Source.applyLink(that: Entity, property: KMutableProperty1<Source, out DatabaseEntity?>) {
    // A property the request leaves out keeps its stored link; a null it gives clears it. A given
    // value is replaced by the stored entity it names.
    if (that.provides(property)) {
        wrapReflectionInvocation {
            (property as KMutableProperty1<Source, DatabaseEntity?>).set(this, property.get(that as Source)?.find())
        }
    }
}

/**
 * Stores the entity as a new child of [parent] in the property and fills it from this one. The child is of the
 * property's stored type, or of its subtype named like this entity's class (`Xd` and the REST name).
 */
@Suppress("UNCHECKED_CAST")
fun <Child : DatabaseEntity, Parent : DatabaseEntity> Child.saveChild(parent: Parent, property: KProperty1<Parent, *>): Child {
    // A POJO stands for the class it was read as. That class picks both the REST class and the
    // child's stored subtype.
    val restClass = (if (this is POJO) sourceClazz else javaClass) as Class<Child>
    val parentXd = parent.entity.toXd<XdEntity>()
    // A to-many link delegate names its stored property itself; otherwise the stored property is
    // found by the REST property's name.
    val link = (property.apply { isAccessible = true }.getDelegate(parent) as? LinkToMany<*, *>)?.storedProperty(parentXd, property)
            ?: parentXd.propertyStoredAs(property.name)
    val linkType = (XdModel.findProperty(parentXd.javaClass, link.name) as XdLinkMeta).targetType()
    // Searches the link's target type and its subtypes level by level, taking the first named "Xd"
    // plus the REST name. REST class Foo picks XdFoo. With no match the target type itself is
    // used.
    val childType = XdModel[linkType]?.let { node ->
        generateSequence(listOf(node)) { nodes -> nodes.flatMap { it.children }.ifEmpty { null } }.flatten()
                .firstOrNull { it.entityClass.simpleName == "Xd" + restClass.simpleName }?.entityType
    } ?: linkType
    val childXd = childType.new()
    // A to-many link gets the child added; a single link has it set, replacing any earlier target.
    when (val value = link.get(parentXd)) {
        is XdMutableQuery<*> -> (value as XdMutableQuery<XdEntity>).add(childXd)
        else -> (link as KMutableProperty1<XdEntity, Any?>).set(parentXd, childXd)
    }
    // Filled only after it is linked, from the values this entity carries.
    return XodusDatabase.wrap(restClass, childXd.entity).also { it.updateFrom(this) }
}

/** The values mapped as they are read. */
fun <T, R> Iterable<T>.mapLazy(transform: (T) -> R): Iterable<R> = Iterable { iterator().asSequence().map(transform).iterator() }
