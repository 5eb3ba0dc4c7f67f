/*
 * Records a link field's change as the sets of targets added and removed. Changes with the same
 * fieldName merge, and a target both added and removed drops out. The change is printed as +[...]
 * -[...] lists.
 */
package jetbrains.jetpass.userManagement.persistence.event.change

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdFieldChange
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdSerializedFieldChange

/** Targets added to and removed from a link. */
class LinkChangeData(
    fieldName: String,
    fieldType: String?,
    added: Iterable<EntityData>,
    removed: Iterable<EntityData>
) : FieldChangeData(fieldName, fieldType) {
    companion object {
        private const val serialVersionUID = 42L
    }

    /**
     * Copied into sets, so a target given twice is kept once.
     */
    val added: Set<EntityData> = added.toSet()
    val removed: Set<EntityData> = removed.toSet()

    /** The added targets still in the store. */
    val addedLinks: Iterable<Entity>
        get() = added.mapNotNull { it.target }

    /**
     * The removed targets that can still be resolved to an entity.
     */
    val removedLinks: Iterable<Entity>
        get() = removed.mapNotNull { it.target }

    /**
     * Changes that share a fieldName are the ones merged together.
     */
    override val mergeID: String
        get() = fieldName

    /** Two link changes of a field add up: what one adds and the other removes cancels out. */
    override fun merge(that: FieldChangeData): FieldChangeData = when (that) {
        is LinkChangeData -> {
            val allAdded = added + that.added
            val allRemoved = removed + that.removed
            // Targets are matched by fullId. If one change adds A and the other removes A, then A
            // appears in both sets, both filters drop it, and the merged change is empty.
            LinkChangeData(fieldName, fieldType, allAdded.filter { a -> allRemoved.none { it.fullId == a.fullId } },
                allRemoved.filter { r -> allAdded.none { it.fullId == r.fullId } })
        }
        else -> that
    }

    override fun createFieldChange(): XdFieldChange = XdSerializedFieldChange.new(this)

    override fun <A : Appendable> print(appendable: A, indent: Int): A {
        super.print(appendable, indent)
        // Each target is shown by its presentation, or by fullId when it has none, e.g. "+[alice]
        // -[bob]".
        appendable.append("+${added.map { it.presentation ?: it.fullId }} -${removed.map { it.presentation ?: it.fullId }}")
        return appendable
    }

    /**
     * Link changes hold no field values, so eraseValue is not applied and the same change is
     * returned.
     */
    override fun erase(eraseValue: (Comparable<*>) -> Comparable<*>): FieldChangeData = this
}
