/*
 * Exposes an agile board's column setup over REST: the custom field whose values define the
 * columns, the columns themselves, and derived read-only data. It wraps the board's XdAgile
 * entity, so reads and permission checks go straight to that board. On update, a newly provided
 * field is applied first through setColumnsCustomField, and then the incoming column list is
 * merged. Columns that carry an id are found and updated, while the others are saved as new
 * children and placed last. availableColumnFields offers the field's possible values for the
 * logged-in user, each tied to this board and to the field's category.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.charisma.keyword.categorizedFieldService
import jetbrains.charisma.main.size
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.components.impl.delegate.IterableValueResourceFactory
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.getAllFieldBundles
import jetbrains.youtrack.agile.persistence.getPossibleValues
import jetbrains.youtrack.agile.persistence.setColumnsCustomField
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.db.util.saveChild
import jetbrains.youtrack.gaprest.db.wrap

import kotlinx.dnq.query.size
import kotlinx.dnq.toXd

@RestPublic
open class ColumnSettings : XdDatabaseEntity(), Secured {

    /**
     * The entity behind this resource is the board itself, which is why the access checks below
     * use it directly.
     */
    override val xdEntity: XdAgile get() = entity.toXd()

    var field: CustomField? by directed(CustomField::class).by("statePrototype")

    var columns: Collection<AgileColumn> by child_many(AgileColumn::class, AgileColumn::parent, "agile")
            .by("columnSettings").resource(AgileColumns)

    @Deprecated("We decided to drop this entirely")
    @RestInternal
    var maxTasksPerColumn by integer()

    // true when the field's values come from several bundles or from a bundle used in more than one project
    @RestInternal
    val showBundleWarning by readOnlyDelegate {
        // With no field set there is nothing to warn about, so the result is false.
        field?.let {
            val bundles = xdEntity.getAllFieldBundles(it.entity.toXd<XdCustomFieldPrototype>())
            bundles.size > 1 || bundles.asSequence().find { bundle -> bundle.projectFieldUsages.size() > 1 } != null
        } ?: false
    }

    @RestInternal
    open val availableColumnFields by readOnlyDelegate<Iterable<AvailableAttributeValue>> {
        // A field must be set here; with none, the !! calls throw.
        val categorizedField = categorizedFieldService.findCategorizedField(field!!.entity)
        xdEntity.getPossibleValues(field!!.xdEntity, xdLoggedInUser).map { it ->
            AvailableAttributeValue(it, entity.wrap<Agile>(), categorizedField)
        }
    }.resource(IterableValueResourceFactory())

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)

        if (that is ColumnSettings && that.provides(ColumnSettings::field)) {
            // find() resolves the incoming field reference to a stored field before it becomes the
            // board's columns field.
            xdEntity.setColumnsCustomField(that.field!!.find().entity.toXd())
        }

        if (that is ColumnSettings && that.provides(ColumnSettings::columns)) {
            applyCollection(that, ColumnSettings::columns) {
                it.columns.map {
                    if (it.provides(AgileColumn::id)) {
                        val column = it.find()
                        column.updateFrom(it)
                        column
                    } else {
                        val column = it.saveChild(this@ColumnSettings, ColumnSettings::columns)
                        // This relies on saveChild having already added the column to columns, so
                        // size - 1 is its own slot; with three existing columns, the new one gets
                        // ordinal 3.
                        column.ordinal = columns.size - 1
                        column
                    }
                }
            }
        }
    }

    override fun canAccess() = xdEntity.isAccessible(Operation.READ)

    override fun canUpdate() = xdEntity.isAccessible(Operation.UPDATE)
}
