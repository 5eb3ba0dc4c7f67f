/*
 * Exposes a single agile board column over REST, backed by the stored XdAgileColumn. Read and
 * update permission checks defer to the board that owns the column. updateFrom copies the ordinal
 * from the incoming column, writes the WIP limit into the column's stored limit, and replaces the
 * column's whole set of field values with the incoming ones.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.agile.persistence.XdAgileColumn
import jetbrains.youtrack.agile.persistence.XdWipLimit
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.bidir
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.db.util.saveChild
import kotlinx.dnq.toXd

@RestPublic
open class AgileColumn : XdDatabaseEntity(), Secured {

    override val xdEntity: XdAgileColumn
        get() = entity.toXd() as XdAgileColumn

    /**
     * Column edits need UPDATE access on the owning board, and reads need READ access on it.
     */
    override fun canUpdate(): Boolean = xdEntity.agile.isAccessible(Operation.UPDATE)

    override fun canAccess(): Boolean = xdEntity.agile.isAccessible(Operation.READ)

    open val presentation: String?
        get() = xdEntity.allPresentations.joinToString()
    open val isResolved by readOnlyDelegate { xdEntity.isResolved }

    var ordinal by delegate<Int> { 0 }
    /**
     * If no parent is set, the default is the board's column settings, wrapped around the board's
     * own entity.
     */
    var parent by nullableDelegate<ColumnSettings> { XodusDatabase.wrap(ColumnSettings::class.java, xdEntity.agile.entity) }

    var wipLimit by bidir<WIPLimit>(WIPLimit::column)

    var fieldValues by child_many(AgileColumnFieldValue::class, AgileColumnFieldValue::column)

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)

        apply(that, AgileColumn::ordinal)

        if (that.provides(AgileColumn::wipLimit)) {
            // findOrCreate makes sure the column has a stored limit, and the incoming limit's
            // values are then copied into it; the incoming wipLimit must be non-null when it is
            // provided.
            val limit: WIPLimit = XodusDatabase.wrap(WIPLimit::class.java, XdWipLimit.findOrCreate(this.xdEntity).entity)
            val wipLimit = (that as AgileColumn).wipLimit!!
            limit.updateFrom(wipLimit)
        }
        if (that.provides(AgileColumn::fieldValues)) {
            val agileColumn = that as AgileColumn
            // The current values are copied before the new ones are added, so the deletion below
            // removes only the old entries.
            val oldValues = fieldValues.toList()
            // values with an id are cloned from the stored ones, the others are created under this column
            (fieldValues as MutableCollection<AgileColumnFieldValue>).addAll(agileColumn.fieldValues.map { if (it.provides(AgileColumnFieldValue::id)) XodusDatabase.wrap(AgileColumnFieldValue::class.java, it.find().xdEntity.clone().entity) else it.saveChild(this, AgileColumn::fieldValues) })
            // The field values are fully replaced: if the column holds A and B and the request
            // sends [A with id, new C], then a clone of A and a new C are attached, and the stored
            // A and B are deleted.
            oldValues.forEach { it.delete() }
        }
    }
}
