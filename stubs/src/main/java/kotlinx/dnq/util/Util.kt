// Stand-in for the entity store library's utilities: entity types of classes, stored names of properties,
// change tracking of typed entities and look-up by id.
@file:JvmName("XdUtil")
package kotlinx.dnq.util

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.PersistentEntityId
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlinx.dnq.toXd
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.jvm.jvmErasure

@Suppress("UNCHECKED_CAST")
val <T : XdEntity> KClass<T>.entityType: XdEntityType<T>
    @JvmName("entityTypeOfKClass") get() = companionObjectInstance as? XdEntityType<T> ?: throw IllegalArgumentException("$qualifiedName has no entity type companion")

val <T : XdEntity> Class<T>.entityType: XdEntityType<T> @JvmName("entityTypeOfClass") get() = kotlin.entityType

fun <T : XdEntity> KClass<T>.getEntityType(): XdEntityType<T> = entityType

fun <T : XdEntity> getEntityType(entityClass: Class<T>): XdEntityType<T> = entityClass.entityType

/** The class that declares a property reference. */
internal fun KProperty1<*, *>.ownerClass(): Class<*>? = XdModel.declaringClass(this)

/** The name the property is stored under. */
fun KProperty1<*, *>.getDBName(): String = ownerClass()?.let { XdModel.findProperty(it, name)?.dbName } ?: name

fun KProperty1<*, *>.getDBName(entityType: XdEntityType<*>): String =
    XdModel.findProperty(entityType.enclosingEntityClass, name)?.dbName ?: getDBName()

fun KProperty1<*, *>.getDBName(entityClass: KClass<*>): String =
    XdModel.findProperty(entityClass.java, name)?.dbName ?: getDBName()

private val XdEntity.transient: TransientEntity
    get() = entity as? TransientEntity ?: throw IllegalStateException("$this is not an entity of a session")

/** Whether the session changed the property (or link) since the last flush. */
infix fun <R : XdEntity> R.hasChanges(property: KProperty1<R, *>): Boolean = transient.hasChanges(property.getDBName())

/** The value of a simple property as last flushed. */
fun <R : XdEntity, T : Comparable<*>> R.getOldValue(property: KProperty1<R, T?>): T? {
    @Suppress("UNCHECKED_CAST")
    return transient.getPropertyOldValue(property.getDBName()) as T?
}

/** The target of a to-one link as last flushed. */
@JvmName("getOldLinkValue")
fun <R : XdEntity, T : XdEntity> R.getOldValue(property: KProperty1<R, T?>): T? {
    val session = transient.store.threadSession ?: return null
    val old = session.persistentTransaction.committedData(entity.id)?.links?.get(property.getDBName())?.firstOrNull() ?: return null
    return TransientEntityImpl(transient.store as com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl, old).toXd()
}

/** Targets added to a to-many link since the last flush. */
fun <R : XdEntity, T : XdEntity> R.getAddedLinks(property: KProperty1<R, XdQuery<T>>): XdQuery<T> {
    @Suppress("UNCHECKED_CAST")
    val targetType = (property.returnType.arguments.first().type!!.jvmErasure as KClass<T>).entityType
    return XdQueryImpl(transient.getAddedLinks(property.getDBName()), targetType)
}

/** Whether the property has a value (or the link a target). */
fun <R : XdEntity> XdEntity.isDefined(property: KProperty1<R, *>): Boolean {
    val name = property.getDBName()
    return entity.getProperty(name) != null || entity.getBlobString(name) != null || !entity.getLinks(name).isEmpty()
}

fun <R : XdEntity> XdEntity.isDefined(entityClass: Class<R>, property: KProperty1<R, *>): Boolean = isDefined(property)

/** The link's target, or null when it is not set or the target was deleted. */
fun <R : XdEntity, T : XdEntity> R.getSafe(property: KProperty1<R, T?>): T? =
    entity.getLink(property.getDBName())?.takeUnless { it is TransientEntity && it.isRemoved }?.toXd()

/** The entity with the given id ("typeId-localId") in the current session. */
fun <T : XdEntity> XdEntityType<T>.findById(id: String): T {
    val session = entityStore.threadSession ?: throw IllegalStateException("There's no current session")
    return session.getEntity(PersistentEntityId.toEntityId(id)).toXd()
}
