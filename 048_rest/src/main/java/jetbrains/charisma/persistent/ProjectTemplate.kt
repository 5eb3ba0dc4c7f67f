/*
 * Builds a new project with its default custom fields. The builder collects settings, then
 * buildProject stores the project, attaches eight bundle-backed fields and two period fields, and,
 * when it can, gives the leader a developer role. Every bundle except the assignees' is first
 * looked up by name and reused, so the unprefixed Priorities, Types and States bundles are shared
 * by all projects built here. One local counter numbers the fields in the order they are attached.
 */
package jetbrains.charisma.persistent

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.charisma.customfields.persistence.fields.XdOwnedFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.customfields.predefined.XdSuppliedField
import jetbrains.charisma.customfields.predefined.issueAffectedVersions
import jetbrains.charisma.customfields.predefined.issueAssignee
import jetbrains.charisma.customfields.predefined.issueFixBuild
import jetbrains.charisma.customfields.predefined.issueFixVersions
import jetbrains.charisma.customfields.predefined.issuePriority
import jetbrains.charisma.customfields.predefined.issueState
import jetbrains.charisma.customfields.predefined.issueSubsystem
import jetbrains.charisma.customfields.predefined.issueType
import jetbrains.charisma.customfields.predefined.issueEstimation
import jetbrains.charisma.customfields.predefined.issueSpentTime
import jetbrains.youtrack.timetracking.persistence.XdPeriodProjectCustomField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.persistent.security.XdUserRole
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

/** How a new project is made: its fields, their bundles and the role of its leader. */
class ProjectTemplate {
    /**
     * Each read returns a fresh builder, so keep the whole with-chain on one reference; settings
     * never carry over between reads.
     */
    val projectBuilder: ProjectBuilder get() = ProjectBuilder()

    class ProjectBuilder {
        private var name: String? = null
        private var shortName: String? = null
        private var createdBy: Entity? = null
        private var leader: Entity? = null
        private var description: String? = null
        private var startingNumber: Long = 0

        fun withName(name: String) = apply { this.name = name }
        fun withShortName(shortName: String) = apply { this.shortName = shortName }
        fun withCreatedBy(user: Entity) = apply { this.createdBy = user }
        fun withLeader(user: Entity) = apply { this.leader = user }
        fun withDescription(description: String?) = apply { this.description = description }
        /** The number the project's issues are counted from; the first issue gets the next one. */
        fun withStartingNumber(number: Long) = apply { this.startingNumber = number }

        fun buildProject(): XdProject {
            // The short name is the one required setting: without it this throws before anything
            // is stored, and it also prefixes the per-project bundle names.
            val key = shortName ?: throw IllegalStateException("A project needs a short name")
            val project = XdProject.new {
                // Falls back to the key: short name "WEB" with no name gives a project named
                // "WEB".
                name = this@ProjectBuilder.name ?: key
                shortName = key
                description = this@ProjectBuilder.description
                leader = this@ProjectBuilder.leader?.toXd()
                createdBy = this@ProjectBuilder.createdBy?.toXd()
                lastIssueNumber = startingNumber
            }
            // Shared by attach and the period loop, so the order follows the call order: Priority
            // 0, Type 1, State 2, Subsystem 3, Assignee 4, Affected versions 5, Fix versions 6,
            // Fix build 7, Estimation 8, Spent time 9.
            var ordinal = 0
            fun attach(field: XdSuppliedField, bundle: XdBundle<*>, canBeEmpty: Boolean, emptyText: String) {
                XdBundleProjectCustomField.new {
                    this.project = project
                    this.prototype = field.xdPrototype
                    this.bundle = bundle
                    // The inverse of the supplied field's isPublic.
                    this.isPrivate = !field.isPublic
                    this.canBeEmpty = canBeEmpty
                    this.emptyFieldText = emptyText
                    this.ordinal = ordinal++
                }
            }
            attach(issuePriority, sharedBundle(XdEnumFieldsBundle, "Priorities", listOf("Show-stopper", "Critical", "Major", "Normal", "Minor")), false, "No priority")
            attach(issueType, sharedBundle(XdEnumFieldsBundle, "Types", listOf("Bug", "Cosmetics", "Exception", "Feature", "Task", "Usability Problem", "Performance Problem")), true, "No type")
            // Values are marked only when this bundle is new: those that are XdState and whose
            // names are in resolvedStates, the last seven of these twelve, become resolved.
            attach(issueState, sharedBundle(XdStatesBundle, "States", listOf("Submitted", "Open", "In Progress", "To be discussed", "Reopened",
                    "Can't Reproduce", "Duplicate", "Fixed", "Won't fix", "Incomplete", "Obsolete", "Verified")), false, "No state")
            attach(issueSubsystem, sharedBundle(XdOwnedFieldBundle, "$key: Subsystems", listOf("No subsystem")), true, "No subsystem")
            // Not looked up by name like the others: each build makes a new assignees bundle
            // holding the all-users group.
            attach(issueAssignee, XdUsersBundle.new {
                name = "$key: Assignees"
                groups.add(XdUserGroup.allUsers)
            }, true, "Unassigned")
            // One bundle backs both version fields below, so a version added to it appears in
            // both; it starts empty.
            val versions = sharedBundle(XdProjectVersionsBundle, "$key: Versions", emptyList())
            attach(issueAffectedVersions, versions, true, "Unknown")
            attach(issueFixVersions, versions, true, "Unscheduled")
            attach(issueFixBuild, sharedBundle(XdBuildsBundle, "$key: Builds", emptyList()), true, "Next build")
            // Period fields get no bundle and no privacy flag; both may be empty and then show
            // "?".
            listOf(issueEstimation, issueSpentTime).forEach { field ->
                XdPeriodProjectCustomField.new {
                    this.project = project
                    this.prototype = field.xdPrototype
                    this.canBeEmpty = true
                    this.emptyFieldText = "?"
                    this.ordinal = ordinal++
                }
            }
            // Skipped when there is no leader or no role named XdRole.DEVELOPER; otherwise the
            // leader gets a new user role scoped to this project.
            leader?.toXd<XdUser>()?.let { lead ->
                XdRole.findByName(XdRole.DEVELOPER)?.let { role ->
                    lead.userRoles.add(XdUserRole.new {
                        this.role = role
                        projects.add(project)
                    })
                }
            }
            return project
        }

        // Reuses the first bundle of any type with exactly this name and returns it unchanged;
        // only a newly made bundle gets the values, added in list order.
        private fun <B : XdBundle<*>> sharedBundle(type: XdEntityType<B>, name: String, values: List<String>): B {
            @Suppress("UNCHECKED_CAST")
            val existing = XdBundle.all().asSequence().firstOrNull { it.name == name } as B?
            return existing ?: type.new { this.name = name }.also { bundle ->
                values.forEach { v ->
                    val value = bundle.addValue(v)
                    if (value is XdState) value.isResolved = v in resolvedStates
                }
            }
        }
    }

    companion object {
        /**
         * Compared by exact string against each value's text in sharedBundle.
         */
        val resolvedStates = setOf("Can't Reproduce", "Duplicate", "Fixed", "Won't fix", "Incomplete", "Obsolete", "Verified")
    }
}

val defaultProjectTemplate = ProjectTemplate()

