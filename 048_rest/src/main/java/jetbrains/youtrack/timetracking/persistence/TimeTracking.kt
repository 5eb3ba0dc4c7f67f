package jetbrains.youtrack.timetracking.persistence

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

/** A project field that holds a period of time, such as an estimation or the time spent. */
class XdPeriodProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdNaturalEntityType<XdPeriodProjectCustomField>(TrackerStore)
}

/** A kind of work that time is logged for. */
class XdWorkItemType(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdWorkItemType>(TrackerStore) {
        override fun initEntityType() {
            // Adds each default kind only when no kind has that name, so running at every start
            // creates no duplicates.
            listOf("Development", "Testing", "Documentation").forEach { n ->
                if (all().asSequence().none { it.name == n }) new { name = n }
            }
        }
    }

    /**
     * Unique and trimmed, so " Testing" is stored as "Testing" and clashes with it.
     */
    var name by xdRequiredStringProp(unique = true, trimmed = true)
}

/** How a project tracks time: whether it does, its estimation and spent-time fields, and its kinds of work. */
class XdTimeTrackingSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdTimeTrackingSettings>(TrackerStore)

    /**
     * Deleting the project deletes its settings with it.
     */
    var project: XdProject by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
    var enabled by xdBooleanProp()
    /**
     * Deleting the linked field clears the link, leaving estimate null.
     */
    var estimate: XdPeriodProjectCustomField? by xdLink0_1(XdPeriodProjectCustomField, onTargetDelete = OnDeletePolicy.CLEAR)
    var spentTime: XdPeriodProjectCustomField? by xdLink0_1(XdPeriodProjectCustomField, onTargetDelete = OnDeletePolicy.CLEAR)
    val workItemTypes by xdLink0_N(XdWorkItemType, onTargetDelete = OnDeletePolicy.CLEAR)
}

/** The project's time-tracking settings, made (disabled, with every kind of work) on first use. */
val XdProject.timeTrackingSettings: XdTimeTrackingSettings
    get() = XdTimeTrackingSettings.all().query(XdTimeTrackingSettings::project eq this).firstOrNull()
            ?: XdTimeTrackingSettings.new {
                // Reading the property can create an entity, so it needs a transaction that may
                // write. Every kind of work that exists then is linked; kinds added later are not.
                project = this@timeTrackingSettings
                XdWorkItemType.all().asSequence().forEach { workItemTypes.add(it) }
            }
