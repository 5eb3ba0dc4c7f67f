/*
 * Stores issue-based swimlanes as three parts: a field prototype, the chosen values joined into
 * one newline-separated string, and the default card type. The swimlane ids are the local ids of
 * the sprint's issues that IssueBasedSettingsLogic keeps as swimlanes, sorted in ascending order.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.keyword.categorizedFieldService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp

/** Swimlanes made of issues: the sprint's issues with one of the values in the field; their subtasks are their cards. */
class XdIssueBasedSwimlaneSettings(entity: Entity) : XdSwimlaneSettings(entity) {
    companion object : XdNaturalEntityType<XdIssueBasedSwimlaneSettings>("IssueBasedSwimlaneSettings", LegacyStoreContainer)

    var field: XdCustomFieldPrototype? by xdLink0_1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CLEAR)
    private var valuesText by xdStringProp(dbName = "values")
    /** The value of the field that new cards of the swimlanes get. */
    var defaultCardType by xdStringProp()

    override val filterFieldNullable: IField?
        get() = this.field?.let { categorizedFieldService.findCategorizedField(it.entity) }

    /**
     * Reads by splitting on newlines and dropping empty pieces, so a null text gives no values.
     * For example, the text A, newline, B gives A and B.
     */
    override var stringValues: Iterable<String>
        get() = valuesText?.split('\n')?.filter { it.isNotEmpty() } ?: emptyList()
        set(value) {
            valuesText = value.joinToString("\n")
        }

    override val filterSwimlanesQuery: String get() = ""

    /**
     * Takes the sprint's issues from the board's sprint logic and filters them with the flag set
     * to true. It then maps them to sorted local ids.
     */
    override fun getSortedSwimlaneIds(sprint: XdSprint): Iterable<Long> =
            settingsLogic.filterSwimlanes(sprint.agile.sprintLogic.getIssues(sprint), true).entityIterable.map { it.id.localId }.sorted()

    override val settingsLogic: SwimlaneSettingsLogic get() = IssueBasedSettingsLogic(this)
}
