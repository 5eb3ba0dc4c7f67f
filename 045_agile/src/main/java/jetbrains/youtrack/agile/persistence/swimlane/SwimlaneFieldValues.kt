package jetbrains.youtrack.agile.persistence.swimlane

import javax.ws.rs.ForbiddenException
import jetbrains.charisma.customfields.persistence.findProjectField
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntity

/** Refuses to move the issue between swimlanes when the user may not change the settings' field in it. */
fun assertCanUpdateField(settings: XdAttributeBasedSwimlaneSettings, issue: XdIssue) {
    // No field, or the field is not in the issue's project: nothing to check, so the move is
    // allowed.
    val projectField = settings.field?.let { issue.project.findProjectField(it) } ?: return
    if (!projectField.isAccessibleInIssue(Operation.UPDATE, issue)) {
        // The message names the issue by its readable id.
        throw ForbiddenException(Localization.cantEditField(issue.idReadable))
    }
}

/** The value of the settings' field in the project that has this swimlane's name; null when the project has none. */
fun XdAttributeValue.getValueForProject(project: XdProject): XdEntity? =
        parent.field?.let { project.findProjectField(it) }?.createValueFromString(name) as? XdEntity
