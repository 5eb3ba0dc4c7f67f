package jetbrains.charisma.customfields.predefined

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.findProjectField
import jetbrains.youtrack.persistent.XdProject

/** A field that every new project gets; its prototype is made on first use. */
class XdSuppliedField(val name: String, val typeName: String, val isPublic: Boolean = true) {
    /**
     * Reading this makes the prototype when none of this name exists, so even a read can write to
     * the store. Use `xdPrototypeNullable` to only look.
     */
    val xdPrototype: XdCustomFieldPrototype
        get() = XdCustomFieldPrototype.findByName(name) ?: XdCustomFieldPrototype.new {
            name = this@XdSuppliedField.name
            typeName = this@XdSuppliedField.typeName
            isPublic = this@XdSuppliedField.isPublic
        }

    /** The prototype when it has been made; null before its first use. */
    val xdPrototypeNullable: XdCustomFieldPrototype? get() = XdCustomFieldPrototype.findByName(name)

    /** The field as the project has it; null when the project does not use it. */
    fun getProjectField(project: XdProject): XdProjectCustomField? {
        // Uses the plain look-up, so asking about a project never makes the prototype.
        val prototype = XdCustomFieldPrototype.findByName(name) ?: return null
        return project.findProjectField(prototype)
    }
}

/**
 * The prototype is found by field name alone, so after a rename the next read of `xdPrototype`
 * makes a new one. The type names must be ones `customFieldTypesManager` knows.
 */
val issuePriority = XdSuppliedField("Priority", "enum[1]")
val issueType = XdSuppliedField("Type", "enum[1]")
val issueState = XdSuppliedField("State", "state[1]")
val issueSubsystem = XdSuppliedField("Subsystem", "ownedField[1]")
val issueAssignee = XdSuppliedField("Assignee", "user[1]")
val issueAffectedVersions = XdSuppliedField("Affected versions", "version[*]")
val issueFixVersions = XdSuppliedField("Fix versions", "version[*]")
val issueFixBuild = XdSuppliedField("Fixed in build", "build[1]")
val issueEstimation = XdSuppliedField("Estimation", "period")
val issueSpentTime = XdSuppliedField("Spent time", "period")

val suppliedFields = listOf(issuePriority, issueType, issueState, issueSubsystem, issueAssignee, issueAffectedVersions,
        issueFixVersions, issueFixBuild, issueEstimation, issueSpentTime)
