/*
 * Turns stored issue-change events into live-update messages for agile boards. handleEvent
 * branches on the event type. A changed property that is a board time field yields a re-estimate
 * message. A changed link is classified by getEventInfo and either yields sprint or board removal
 * messages through the two add helpers, or records the previous project, groups or users on the
 * ring-buffer transaction. Every message is written to txn.next, and the transaction fields
 * oldProject, oldGroups, oldUsers and subtasksOnly carry state between the events handled in one
 * transaction.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.charisma.customfields.persistence.findProjectField
import jetbrains.charisma.customfields.simple.common.periodFieldTypeExt
import jetbrains.charisma.event.InMemoryEventType
import jetbrains.exodus.core.dataStructures.Pair
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.xodus.lang.get
import jetbrains.youtrack.agile.persistence.AgileCache
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.issueMatchesBacklog
import jetbrains.youtrack.agile.sprint.ReEstimateDTO
import jetbrains.youtrack.agile.sprint.RemoveFromAgileDTO
import jetbrains.youtrack.agile.sprint.RemoveFromSprintDTO
import jetbrains.youtrack.agile.sprint.logic.FieldSprintLogicImpl
import jetbrains.youtrack.event.persistent.EventHandler
import jetbrains.youtrack.event.persistent.EventProducerImpl
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.persistent.propertyDirect
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class SprintEventHandlerImpl : EventHandler {

    /**
     * Looked up through the service locator on every access instead of being held in a field.
     */
    private val agileCache: AgileCache
        get() = ServiceLocator.getBean("agileCache") as AgileCache

    /**
     * Returns false only after a re-estimate message; every other path returns true. The early
     * returns skip the reset of txn.subtasksOnly at the end.
     */
    override fun handleEvent(txn: EventProducerImpl.RingBufferTxn,
                             issue: Entity,
                             value: Pair<InMemoryEventType, Entity>): Boolean {

        val event = value.second
        when (value.first) {
            InMemoryEventType.MODIFY_PROPERTY -> {
                val project = issue.toXd<XdIssue>().project
                val prototypes = agileCache.getTimePrototypes(project)
                // A null item means the changed property is not a time field of any board in the
                // issue's project, so control falls through to the common ending.
                val item = prototypes[event["memberName"]]
                if (item != null) {
                    // The old value comes from the value stored on the event; the new value is
                    // read from the issue as it is now.
                    val oldVal = event.toXd<XdAbstractEvent>().propertyDirect
                    val prototype = item.prototype
                    val type = prototype.type
                    val newVal = when (type) {
                        // Period fields are read as minutes through the period type extension; any
                        // other type reads the value using the prototype's entity.
                        periodFieldTypeExt -> {
                            periodFieldTypeExt.getValueInMinutes(issue.toXd<XdIssue>(), prototype)
                        }
                        else -> {
                            type.getValue(issue, prototype.entity)
                        }
                    }

                    // The message carries the ids of all boards using this time field, collected
                    // into a set so a board listed twice is sent once.
                    txn.next.set(ReEstimateDTO(oldVal, newVal,
                            item.agiles.map { it.entityId }.toSet(), issue.id))

                    return false
                }
            }
            InMemoryEventType.MODIFY_LINK -> {
                val memberName = event["memberName"] as? String
                // A change on the subtask link, or a member name that is null or not a String,
                // ends handling at once and leaves subtasksOnly unchanged.
                if (memberName == txn.subtask || memberName == null) {
                    return true
                }

                val (project, syncPrototypes, eventMember) = getEventInfo(issue, memberName, txn)
                val xdEvent = event.toXd<XdAbstractEvent>()
                val agilesWithRemovedFromSprints = mutableSetOf<XdAgile>()
                val xdIssue = issue.toXd<XdIssue>()

                when (eventMember) {
                    ConsideredEventMember.SPRINT_CUSTOM_FIELD -> {
                        // Only Field values that still exist are handled. For each board synced to
                        // this field, the sprint with the removed value's name is looked up, and
                        // boards where one is found are remembered for the added-links pass.
                        xdEvent.removedLinks.forEach { removedSprint ->
                            if (DnqUtils.isTypeOf(removedSprint.type, "Field") && !EntityOperations.isRemoved(removedSprint)) {
                                syncPrototypes[memberName]?.let { acacItem ->

                                    acacItem.agiles.forEach { agile ->
                                        (removedSprint["name"] as? String)?.let { versionName ->
                                            val sprint = agile.findSprint(versionName)
                                            if (sprint != null) {
                                                addRemoveFromSprintDTO(txn, agile, sprint, xdIssue)
                                                agilesWithRemovedFromSprints.add(agile)
                                            }
                                        }
                                    }

                                }
                            }
                        }
                        xdEvent.addedLinks.forEach { addedSprint ->
                            if (DnqUtils.isTypeOf(addedSprint.type, "Field")) {
                                syncPrototypes[memberName]?.let { acacItem ->
                                    val prototypeEntity = acacItem.prototype
                                    val projectCustomField = project.findProjectField(prototypeEntity)

                                    // This runs only when the project field may be empty; if the
                                    // project has no such field, added values produce no messages.
                                    if (projectCustomField != null && projectCustomField.canBeEmpty) {
                                        acacItem.agiles.forEach { agile ->
                                            //skip agiles already handled by the removed links above
                                            if (!agilesWithRemovedFromSprints.contains(agile)) {
                                                // Asks the board's field sprint logic for the sprint
                                                // tied to the empty value, ignoring the board query;
                                                // when one exists, the issue is reported as leaving
                                                // it.
                                                val sprintLogic = FieldSprintLogicImpl(agile, prototypeEntity)
                                                sprintLogic.getEmptyVersionSprintIgnoreQuery(issue.toXd<XdIssue>())?.let { frozenSprint ->
                                                    addRemoveFromSprintDTO(txn, agile, frozenSprint, xdIssue)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    ConsideredEventMember.SPRINT -> {
                        // Direct sprint links: each removed Sprint entity that still exists is
                        // reported against the board that owns it.
                        xdEvent.removedLinks.forEach { removedSprint ->
                            if (removedSprint.type == "Sprint" && !EntityOperations.isRemoved(removedSprint)) {
                                val sprint = removedSprint.toXd<XdSprint>()
                                addRemoveFromSprintDTO(txn, sprint.agile, sprint, xdIssue)
                            }
                        }
                    }
                    ConsideredEventMember.PROJECT -> {
                        xdEvent.removedLinks.forEach { prj ->
                            if (prj.type == "Project") {
                                // Stores the previous project id on the transaction, where later
                                // handling can read it.
                                txn.oldProject = prj.id

                                // Boards implied by the old project but not the new one lose the
                                // issue; for example, old {A, B} and new {B, C} report removal
                                // from A only.
                                val oldAgilesOnProject = agileCache.getImplicitAgiles(prj.toXd<XdProject>())
                                val newAgilesOnProject = agileCache.getImplicitAgiles(project)
                                (oldAgilesOnProject - newAgilesOnProject).forEach { removedAgile ->
                                    addRemoveFromAgileDTO(txn, removedAgile, xdIssue)
                                }

                            }
                        }
                    }
                    ConsideredEventMember.PERMITTED_GROUP -> {
                        // Removed group ids are collected into a list created on first use. For
                        // example, removing groups G1 then G2 gives oldGroups = [G1, G2], and a
                        // list created by an earlier event in the same transaction is extended
                        // rather than replaced.
                        xdEvent.removedLinks.forEach { group ->
                            if (group.type == "UserGroup") {
                                (txn.oldGroups ?: arrayListOf<EntityId>().apply {
                                    txn.oldGroups = this
                                }).add(group.id)
                            }
                        }

                        //oldGroups is set to an empty list even when groups were only added
                        xdEvent.addedLinks.forEach {
                            if (txn.oldGroups == null && it.type == "UserGroup") {
                                txn.oldGroups = arrayListOf()
                            }
                        }
                    }
                    ConsideredEventMember.PERMITTED_USER -> {
                        xdEvent.removedLinks.forEach { xdUser ->
                            if (xdUser.type == "User") {
                                (txn.oldUsers ?: arrayListOf<EntityId>().apply {
                                    txn.oldUsers = this
                                }).add(xdUser.id)
                            }
                        }

                        // Same pattern as for groups: added users alone leave oldUsers as an empty
                        // list, and an existing list is left as it is.
                        xdEvent.addedLinks.forEach {
                            if (txn.oldUsers == null && it.type == "User") {
                                txn.oldUsers = arrayListOf()
                            }
                        }
                    }
                    ConsideredEventMember.PARENT -> {
                        // Only the first added link is treated as the new parent; a change that
                        // only removes the parent emits nothing.
                        xdEvent.addedLinks.firstOrNull()?.let { parent ->
                            val parentProject = parent.toXd<XdIssue>().project

                            // For each board in the parent's project that does not show subtasks
                            // as cards, the child is reported as leaving every sprint the parent
                            // is in, unless the parent is a swimlane on that board.
                            agileCache.getAgilesWithoutCardSubtasks(parentProject).forEach { agile ->
                                if (!agile.swimlaneSettingsLogic.isSwimlane(parent.toXd<XdIssue>())) {
                                    agile.sprintLogic.getIssueSprints(parent.toXd<XdIssue>()).asIterable().forEach {
                                        addRemoveFromSprintDTO(txn, agile, it, xdIssue)
                                    }
                                }
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
            else -> {
            }
        }
        // Reached by every path except the two early returns, including unmatched properties,
        // OTHER members and other event types.
        txn.subtasksOnly = false
        return true
    }

    private fun getEventInfo(issue: Entity, memberName: String, txn: EventProducerImpl.RingBufferTxn): Triple<XdProject, Map<String, AgileCache.AgileCacheItem>, ConsideredEventMember> {
        val project = issue.toXd<XdIssue>().project
        val syncPrototypes = agileCache.getSyncPrototypes(project)
        // Order matters: a synced field whose name equals one of the fixed names below is treated
        // as SPRINT_CUSTOM_FIELD, and txn.parent is compared only after all fixed names.
        val eventMember = when {
            syncPrototypes.containsKey(memberName) -> ConsideredEventMember.SPRINT_CUSTOM_FIELD
            memberName == "_sprints" -> ConsideredEventMember.SPRINT
            memberName == "permittedGroup" -> ConsideredEventMember.PERMITTED_GROUP
            memberName == "permittedUser" -> ConsideredEventMember.PERMITTED_USER
            memberName == "project" -> ConsideredEventMember.PROJECT
            memberName == txn.parent -> ConsideredEventMember.PARENT
            else -> ConsideredEventMember.OTHER
        }
        return Triple(project, syncPrototypes, eventMember)
    }

    private fun addRemoveFromSprintDTO(txn: EventProducerImpl.RingBufferTxn, agile: XdAgile, sprint: XdSprint, issue: XdIssue) {
        // The flag is whether the issue still matches this board's backlog, computed when the
        // message is created.
        val shouldInformAgileChange = agile.issueMatchesBacklog(issue)
        txn.next.set(RemoveFromSprintDTO(sprint.entityId, issue.entityId, shouldInformAgileChange))
    }

    /**
     * Same as the sprint helper, but reports removal from the whole board rather than from one
     * sprint.
     */
    private fun addRemoveFromAgileDTO(txn: EventProducerImpl.RingBufferTxn, agile: XdAgile, issue: XdIssue) {
        val shouldInformAgileChange = agile.issueMatchesBacklog(issue)
        txn.next.set(RemoveFromAgileDTO(agile.entityId, issue.entityId, shouldInformAgileChange))
    }
}
