// Stand-in for the entity store library's link delegates: the base of to-one and to-many links. A link with
// an opposite property keeps the opposite end in step; parent and child ends also mark the child with the
// names of both ends.
package kotlinx.dnq.link

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndCardinality
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.simple.XdLinkMeta
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlin.reflect.full.extensionReceiverParameter
import kotlin.reflect.jvm.jvmErasure

abstract class XdLink<R : XdEntity, T : XdEntity>(
    private val targetType: () -> XdEntityType<T>,
    private val dbPropertyName: String?,
    val oppositeField: KProperty1<T, *>?,
    val cardinality: AssociationEndCardinality,
    val onDelete: OnDeletePolicy,
    val onTargetDelete: OnDeletePolicy,
    val isParentEnd: Boolean = false,
    val isChildEnd: Boolean = false,
    /** The stored name of the opposite end, when the opposite property is stored under another name. */
    private val oppositeDbName: String? = null
) {
    val oppositeEntityType: XdEntityType<T> get() = targetType()
    var dbName: String = dbPropertyName ?: ""
        private set

    protected fun register(property: KProperty<*>) {
        dbName = dbPropertyName ?: property.name
        XdModel.registerProperty(property) { XdLinkMeta(dbName, targetType, cardinality, oppositeField, isParentEnd, isChildEnd, onDelete, onTargetDelete) }
    }

    /** One end of the link as stored: its name and whether it holds one target. */
    private class End(val name: String, val single: Boolean, val parent: Boolean, val child: Boolean)

    private val thisEnd get() = End(dbName, !cardinality.isMultiple, isParentEnd, isChildEnd)

    private val oppositeEnd: End? by lazy {
        oppositeField?.let { p ->
            val owner = XdModel.declaringClass(p)
            val meta = owner?.let { XdModel.findProperty(it, p.name) } as? XdLinkMeta
            val many = meta?.cardinality?.isMultiple ?: p.returnType.jvmErasure.java.let { XdQuery::class.java.isAssignableFrom(it) }
            End(oppositeDbName ?: meta?.dbName ?: p.name, !many, isChildEnd, isParentEnd)
        }
    }

    /** Links [target] to [source] at this end (replacing the target of a one-target end). */
    protected fun link(source: Entity, target: Entity) = link(source, thisEnd, target, oppositeEnd)

    protected fun unlink(source: Entity, target: Entity) = unlink(source, thisEnd, target, oppositeEnd)

    private fun link(source: Entity, end: End, target: Entity, opposite: End?) {
        if (end.single) {
            val old = source.getLink(end.name)
            if (old != null && old.id != target.id) {
                unlink(source, end, old, opposite)
                if (end.parent) old.delete()
            }
        }
        source.addLink(end.name, target)
        if (opposite != null) {
            if (opposite.single) {
                val previous = target.getLink(opposite.name)
                if (previous != null && previous.id != source.id) unlink(target, opposite, previous, end)
            }
            target.addLink(opposite.name, source)
        }
        if (end.child) markChild(source, end, opposite)
        if (end.parent && opposite != null) markChild(target, opposite, end)
    }

    private fun markChild(child: Entity, parentLink: End, childrenLink: End?) {
        child.setProperty(CHILD_TO_PARENT_LINK_NAME, parentLink.name)
        if (childrenLink != null) child.setProperty(PARENT_TO_CHILD_LINK_NAME, childrenLink.name)
    }

    private fun unlink(source: Entity, end: End, target: Entity, opposite: End?) {
        source.deleteLink(end.name, target)
        if (opposite != null) target.deleteLink(opposite.name, source)
    }

    companion object {
        const val CHILD_TO_PARENT_LINK_NAME = "__CHILD_TO_PARENT_LINK_NAME__"
        const val PARENT_TO_CHILD_LINK_NAME = "__PARENT_TO_CHILD_LINK_NAME__"

        /** The entity type of the class that declares [property] (of its receiver, for an extension property). */
        @Suppress("UNCHECKED_CAST")
        fun <T : XdEntity> ownerType(property: KProperty1<T, *>): () -> XdEntityType<T> = {
            val owner = (XdModel.declaringClass(property) ?: property.extensionReceiverParameter?.type?.jvmErasure?.java) as Class<T>? ?: throw IllegalArgumentException("Can't find the class of $property")
            XdModel.typeOf(owner)
        }
    }
}
