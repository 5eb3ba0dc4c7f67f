/*
 * Places issues into board swimlanes keyed by a single-valued field whose values come from a
 * bundle, and moves them between swimlanes or out to orphans. Everything is driven by the shared
 * settings: its field, its swimlane values, and the names of those values in stringValues. Reads
 * take the issue's first field value and match it against the swimlane values to get a swimlane
 * id. Writes go through the state machine provider when the project's field has one, and otherwise
 * set the field directly. Bundle values that are not used as swimlanes are the candidates for the
 * orphan value, and createFilterNode builds query nodes that select issues by one swimlane value.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.charisma.customfields.persistence.findProjectField

import javax.ws.rs.BadRequestException

import jetbrains.charisma.customfields.complex.user.singleUserFieldType
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.exodus.query.LinkEqual
import jetbrains.exodus.query.LinksEqualDecorator
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.PropertyEqual
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.getUnusedValueForProject
import jetbrains.youtrack.agile.sprint.cell.stateMachineProvider
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

open class BundleFieldSettingsLogic(settings: XdAttributeBasedSwimlaneSettings) : AttributeBasedSettingsLogic(settings) {
    /**
     * An error is reported only when the settings are enabled and a field is set, and only for a
     * multi-value field; getSwimlaneId reads just the first value of the field.
     */
    override val configurationErrors: Collection<String>
        get() = when {
            !settings.enabled || settings.field == null -> { emptyList<String>() }
            settings.field?.isMultiValue == true -> listOf(Localization.fieldCannotBeUsedToIdentitySwimlane(settings.field?.presentation ?: "Unknown"))
            else -> emptyList()
        }
    /**
     * Returns null when the card may be made an orphan, and a message explaining why not
     * otherwise. It also returns null when no field is set or the project has no such field. The
     * checks run in order: permission to update the issue, then permission on the field, then
     * whether a state machine can reach an unused state, and finally the inherited
     * getUsedValuesMessage.
     */
    override fun getMakeOrphanMessage(issue: XdIssue): String? {
        return settings.field?.let { issue.project.findProjectField(it) }?.let { projectFieldForSwimlane ->
            when {
                issue.isAccessible(Operation.UPDATE) -> {
                    if (!projectFieldForSwimlane.isAccessibleInIssue(Operation.UPDATE, issue)) {
                        val issueCurrentValue = projectFieldForSwimlane.getValueString(issue)
                        // Missing field permission blocks the move only when the current value is
                        // a swimlane value; an issue whose value is outside the swimlanes is not
                        // blocked here.
                        if (settings.values.query(XdAttributeValue::name.eq(issueCurrentValue)).isNotEmpty) {
                            return localizer.localizedMsg("AttributeBasedSwimlaneSettings.The_board_settings_do_not_let_you_add_cards_to_the_board_You_don_t_have_permission_to_update_the_{0}_field_that_defines_the_swimlanes_on_the_board", settings.field?.presentation)
                        }
                    }
                    when {
                        stateMachineProvider.hasStateMachine(issue.project.entity, settings.field?.entity) ->  {
                            when {
                                this.tryFindOrphanValueForStateMachine(issue) == null -> {
                                    localizer.localizedMsg("AttributeBasedSwimlaneSettings.The_board_settings_do_not_let_you_add_cards_to_the_orphans_swimlane_All_of_the_available_states_that_are_defined_by_the_{0}_workflow_are_used_as_swimlanes_on_the_board_or_there_are_no_events_that_transition_issues_to_an_unused_state_Add_the_card_to_a_swimlane", stateMachineProvider.getStateMachineName(issue.project.entity, settings.field?.entity))
                                }
                                else -> { null }
                            }
                        }
                        else -> { getUsedValuesMessage(projectFieldForSwimlane, issue) }
                    }
                }
                else -> Localization.cantEditField(issue.idReadable)
            }
        }
    }
    /**
     * Picks the first unused bundle value that some state-machine event can move the issue to. For
     * example, with states Open, In Progress, Done and Fixed, and swimlanes Open and In Progress,
     * Done is tried first and then Fixed. The result is null if nothing is unused, if the bundle
     * is not an XdFieldBundle (so user bundles give null), or if no event reaches any candidate.
     */
    private fun tryFindOrphanValueForStateMachine(issue: XdIssue): XdEntity? {
        val unusedValues = getUnusedValuesForProject(issue.project)
        return when {
            unusedValues.isEmpty() -> null
            // mapNotNull drops any unused names that findElement cannot resolve, and the
            // candidates are tried in the order of the unused list.
            settings.field != null -> settings.field?.let { issue.project.findProjectField(it) }?.bundle.let({ it as? XdFieldBundle })?.let({ bundle -> unusedValues.mapNotNull { value -> bundle.findElement(value) }.firstOrNull { valueElement -> when {
                settings.field != null -> when {
                    stateMachineProvider.getStateMachineEventToMove(issue.entity, settings.field!!.entity, valueElement.entity) != null -> true
                    else -> false
                }
                else -> false
            } } })
            else -> null
        }
    }
    /**
     * Lists the value names of the project field's bundle that are not swimlane values. For a
     * users bundle these are the logins of users who are not banned; for a field bundle they are
     * the children's names. Any other bundle, or a missing field or bundle, gives an empty list.
     */
    protected fun getUnusedValuesForProject(project: XdProject): List<String> {
        return settings.field?.let { project.findProjectField(it) }?.let { projectField ->
            projectField.bundle?.let { bundle ->
                when {
                    bundle is XdUsersBundle -> bundle.getUsers().query(XdUser::banned.ne(true)).asIterable().map { it.login }.minus(settings.stringValues)
                    bundle is XdFieldBundle -> {
                        (bundle.children.asIterable().map { it.name }).minus(settings.stringValues)
                    }
                    else -> { emptyList() }
                }
            } ?: emptyList()
        } ?: emptyList()
    }
    override fun getSwimlaneId(issue: XdIssue, sprint: XdSprint): Long {
        return when {
            !settings.enabled -> XdSwimlaneSettings.NO_SWIMLANE_ID
            settings.field == null -> XdSwimlaneSettings.NO_SWIMLANE_ID
            // Readability is checked for the board owner (settings.parent.owner), not for the
            // current user, so what the board shows does not depend on who views it.
            settings.field?.let { issue.project.findProjectField(it) }?.isAccessibleInIssue(Operation.READ, issue, settings.parent.owner) != true -> {
                XdSwimlaneSettings.NO_SWIMLANE_ID
            }
            else -> settings.field?.let { field ->
                val issueFieldValue: Any? = field.getValues(issue).firstOrNull()
                // When two swimlane values match, the first in settings.values wins. The entity's
                // localId serves as the swimlane id.
                settings.values.asIterable().firstOrNull { it.matches(issueFieldValue) }?.let { it.entityId.localId } ?: XdSwimlaneSettings.NO_SWIMLANE_ID
            } ?: XdSwimlaneSettings.NO_SWIMLANE_ID
        }
    }
    /**
     * Runs the permission assertion before any lookup, so nothing is written without it. It
     * returns without a change if the project lacks the field or the issue already has the target
     * value, which avoids an empty transition.
     */
    override fun addIssueToSwimlane(issue: XdIssue, swimlaneId: Long) {
        assertCanUpdateField(settings, issue)
        settings.field?.let run@ {
            if (issue.project.findProjectField(settings.field!!) == null) return@run
            val attrValue = getAttributeValueById(swimlaneId)
            val value = attrValue.getValueForProject(issue.project)
                ?: throw BadRequestException(localizer.localizedMsgInServerLocale("AttributeSwimlaneRow.Can_t_set_value", attrValue.name, issue.idReadable))
            if (settings.field?.getValue(issue) == value) return@run
            if (stateMachineProvider.hasStateMachine(issue.project.entity, settings.field?.entity)) {
                // With a state machine the value can change only through an event, so a missing
                // event aborts the move rather than writing the field directly.
                if (stateMachineProvider.getStateMachineEventToMove(issue.entity, settings.field?.entity, value.entity) == null) {
                    throw LogicException(localizer.localizedMsg("IssueExt.No_matching_events_found_to_transit_from_{0}_to_{1}", stateMachineProvider.getLocalizedState(issue.entity, settings.field?.entity), (value as? XdField)?.name))
                }
                else stateMachineProvider.setValueWithStateMachine(issue.entity, settings.field?.entity, listOf(value.entity))
            }
            else settings.field?.setValue(issue, value)
        }
    }
    /**
     * Acts only when the issue's current value string is one of the swimlane values; issues that
     * are already outside every swimlane are left alone.
     */
    override fun makeOrphan(sprint: XdSprint, issue: XdIssue) {
        settings.field?.let { field ->
            issue.project.findProjectField(field)?.let { pcf ->
                when {
                    settings.stringValues.contains(pcf.getValueString(issue)) -> {
                        when {
                            stateMachineProvider.hasStateMachine(issue.project.entity, field.entity) -> {
                                val unusedValueForStateMachineOrphan = this.tryFindOrphanValueForStateMachine(issue)
                                stateMachineProvider.setValueWithStateMachine(issue.entity, field.entity, listOf(unusedValueForStateMachineOrphan?.entity))
                            }
                            else -> { field.setValue(issue, pcf.getUnusedValueForProject(settings.stringValues)) }
                        }
                    }
                    else -> {}
                }
            }
        }
    }
    /**
     * Requires the settings to have a field set, because of the `!!` on the field. A single-user
     * field is matched by a link to the user named by the value. Any other field is matched by a
     * link to a field entity whose name property equals the value's name.
     */
    override fun createFilterNode(value: XdAttributeValue): NodeBase {
        val valueName = value.name
        val associationId = settings.field!!.id
        return when {
            settings.field?.type == singleUserFieldType -> LinkEqual(associationId, UserImpl.findUser(valueName))
            else -> LinksEqualDecorator(associationId, PropertyEqual(XdField::name.getDBName(XdField::class.entityType), valueName), XdField.entityType)
        }
    }
}
