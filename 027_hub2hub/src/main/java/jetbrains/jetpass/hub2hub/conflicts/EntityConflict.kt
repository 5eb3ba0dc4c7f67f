/*
 * Records a conflict between one local and one remote entity, paired by their EntityIds, along
 * with the properties involved. Construction needs a current persistent session, because the
 * entity type name is read from the store during init. Conflicting and additional properties are
 * kept disjoint, and marking a property as conflicting takes priority over listing it as
 * additional. Equality and hashing use only the id pair, so sets of conflicts hold one entry per
 * pair whatever their properties or resolution. toString renders a nested text report in which
 * child conflicts are indented under their parent.
 */
package jetbrains.jetpass.hub2hub.conflicts

import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.jetpass.hub2hub.Property
import jetbrains.jetpass.hub2hub.ResolutionType
import jetbrains.jetpass.hub2hub.conflicts.resolution.AbstractConflictResolution
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlin.text.appendln
import kotlin.text.prependIndent

class EntityConflict(
        val localId: EntityId,
        val remoteId: EntityId
) {

    val type: String

    private val conflictingProps: MutableSet<Property> = mutableSetOf()
    private val additionalProps: MutableSet<Property> = mutableSetOf()

    val children: Set<EntityConflict> = mutableSetOf()

    var resolution: AbstractConflictResolution? = null

    init {
        // entity type name is resolved through the current persistent transaction
        val txn = DnqUtils.getCurrentPersistentSession() as PersistentStoreTransaction
        val store = txn.store
        type = store.getEntityType(txn, this.localId.typeId)
    }

    fun addConflictingProperty(conflict: Property): EntityConflict {
        conflictingProps += conflict

        // after adding conflict property, surely not additional any more
        if (conflict in additionalProps)
            additionalProps -= conflict
        return this
    }

    fun addProperty(additional: Property): EntityConflict {
        // adds only if not conflicting already
        if (additional !in conflictingProps)
            additionalProps += additional

        return this
    }

    /**
     * True only when a resolution is set and its type is not ASK; a null resolution gives false.
     */
    fun hasResolution(): Boolean = resolution?.let { it.type != ResolutionType.ASK } ?: false

    /**
     * Returns a copy, so callers cannot change the set through the list.
     */
    fun getConflictProps(): List<Property> = conflictingProps.toList()

    fun getAdditionalProps(): List<Property> = additionalProps.toList()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing exact classes means a subclass instance is never equal to an EntityConflict.
        if (other?.javaClass != javaClass) return false

        other as EntityConflict

        if (localId != other.localId) return false
        if (remoteId != other.remoteId) return false

        return true
    }

    /**
     * Uses the same two ids as equals, so equal conflicts have equal hashes.
     */
    override fun hashCode(): Int {
        var result = localId.hashCode()
        result = 31 * result + remoteId.hashCode()
        return result
    }

    override fun toString(): String = buildString {
        appendln("[" + type + "]")
        appendln("remote: $remoteId, local: $localId, ${resolution ?: "(no resolution)"}")

        if (getConflictProps().isNotEmpty()) {
            appendln("property conflicts:")
            getConflictProps().forEach {
                appendln("\t${it.name} [${it.value}]")
            }
        }
        if (children.isNotEmpty()) {
            appendln("child conflicts:")
            children.forEach {
                // prependIndent adds a tab to every line of the child's report, so a grandchild
                // ends up two tabs deep.
                appendln(it.toString().prependIndent("\t"))
            }
        }
    }
}
