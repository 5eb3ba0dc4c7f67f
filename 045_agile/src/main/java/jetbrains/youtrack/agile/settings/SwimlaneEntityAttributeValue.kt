/*
 * Wraps a stored XdAttributeValue as a REST swimlane value. It gives the value's name, its parent
 * settings, an issue filter built by BundleFieldSettingsLogic, and whether a project has the
 * settings' field.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.persistence.findProjectField
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.agile.persistence.swimlane.BundleFieldSettingsLogic
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeValue
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

/** A stored swimlane value of attribute-based swimlanes as the REST API shows it. */
open class SwimlaneEntityAttributeValue : XdDatabaseEntity(), SwimlaneAttributeValue {
    override val xdEntity: XdAttributeValue get() = entity.toXd()

    override var name: String? by string()

    override val swimlaneSettings: XdAttributeBasedSwimlaneSettings get() = xdEntity.parent

    /**
     * Builds the filter node for this value from the parent settings and narrows the issue query
     * by it. The unchecked cast only widens the query's element type.
     */
    override fun filterIssues(issues: XdQuery<out XdIssue>): XdQuery<XdIssue> =
            @Suppress("UNCHECKED_CAST") (issues as XdQuery<XdIssue>).query(BundleFieldSettingsLogic(swimlaneSettings).createFilterNode(xdEntity))

    override fun doFind(): SwimlaneAttributeValue = find()

    /**
     * A project matches when it has a project field for the settings' field. When no field is set,
     * no project matches.
     */
    override fun matchesProject(project: XdProject): Boolean = swimlaneSettings.field?.let { project.findProjectField(it) } != null

    override fun getWrappedEntity(): Entity = entity

    /**
     * Returns the local id of the stored value, the same id that the settings'
     * getSortedSwimlaneIds lists for this swimlane.
     */
    override fun getEntityLocalId(): Long = entity.id.localId

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        apply(that, SwimlaneEntityAttributeValue::name)
    }
}
