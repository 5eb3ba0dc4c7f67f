/*
 * Builds a validity report for an agile board by running a fixed series of checks. It sorts the
 * resulting messages into warnings and critical errors. A running job for the board stops the
 * report early. Otherwise the report covers the projects, sprints, column field, sprint sync
 * field, board query and swimlane settings. Messages about field access address "you" when the
 * owner is the logged-in user; otherwise they name the owner.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.customfields.persistence.findProjectField

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.charisma.persistent.DatabaseUtils
import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.query.agileQueryAnalyzer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd

/**
 * hasJobs is true only on the early return made for a running job.
 */
open class AgileStatus internal constructor(val hasJobs: Boolean, val warnings: List<String>, val errors: List<String>) {
    /**
     * Warnings never make a board invalid; only critical errors do.
     */
    val isValid = errors.isEmpty()
}

/**
 * Recomputed on every read, so each access to invalid runs all checks again.
 */
val XdAgile.status: AgileStatus
  get() {
    val warnings = mutableListOf<String>()
    val criticalErrors = mutableListOf<String>()

    //jobs
    if (userActionJobContainer.hasNotFinishedJobForEntity(entity)) {
      criticalErrors.add(Localization.jobIsRunningForAgile())
      // Returns with this single error and skips all remaining checks.
      return AgileStatus(true, warnings, criticalErrors)
    }

    //projects
    if (projects.isEmpty) {
      criticalErrors.add(Localization.agileHasNoProjects())
    }
    // A single archived project is enough to raise this error.
    if (projects.query(XdProject::archived eq true).isNotEmpty) {
      criticalErrors.add(Localization.agileProjectsArchived())
    }
    // Warns only when the owner fails both checks for a project: read access to it and the
    // READ_ISSUE permission in it.
    if (projects.asSequence().any { !it.isAccessible(Operation.READ, owner) && !owner.hasPermissionInProject(Permission.READ_ISSUE, it) }) {
      warnings.add(Localization.agileProjectsNotAccessible())
    }

    //sprints
    if (sprints.isEmpty) {
      criticalErrors.add(Localization.agileHasNoSprints())
    }

    //columns
    val state = statePrototype
    // Without a column field, the per-project field checks and the no-columns check are all
    // skipped.
    if (state == null) {
      criticalErrors.add(Localization.noColumnsField())
    } else {
      val stateFields: XdQuery<XdProjectCustomField> = state.instances

      //has state field in each project
      val projectsWithoutStateField = projects.exclude(stateFields.mapDistinct(XdProjectCustomField::project)).toList()
      if (projectsWithoutStateField.isNotEmpty()) {
        val fieldName = state.presentation.withQuotation()
        val projectNames = projectsWithoutStateField.joinToString { it.name }.withQuotation()
        criticalErrors.add(Localization.columnsFieldNotAttachedToProjects(fieldName, projectNames))
      }
      //access to state field
      val projectsFilter = DatabaseUtils.toIdSet(projects.entityIterable)
      appendFieldAccessMessages(state.presentation, stateFields.asIterable()
        .filter { projectsFilter.contains(it.project.entityId) && !it.isAccessible(Operation.READ, owner) }
        .map { it.project }, criticalErrors)
      //has columns
      if (columnSettings.isEmpty) {
        criticalErrors.add(Localization.noColumns())
      }
    }

    //sprint field
    if (!isExplicit && !disableSprints && sprintSyncField == null) {
      criticalErrors.add(Localization.noSprintField())
    }

    //agile query
    val loggedInUser = loggedInUserOrNull
    // The sync-field and query checks need a logged-in user and are skipped when no one is logged
    // in.
    if (!isExplicit && loggedInUser != null) {
      checkSyncFieldStatus(warnings, criticalErrors)
      agileQueryAnalyzer.analyzeAgileQuery(this, loggedInUser.toXd(), warnings, criticalErrors)
    }

    //swimlanes
    criticalErrors.addAll(swimlaneSettingsLogic.configurationErrors)

    // Reached only when no job is running, so hasJobs is false here.
    return AgileStatus(false, warnings, criticalErrors)
  }

val XdAgile.invalid: Boolean
  get() = !status.isValid


/**
 * Does nothing when the board has no sync field. Missing bundle or field update rights become
 * warnings, while missing read access or a missing field become critical errors.
 */
private fun XdAgile.checkSyncFieldStatus(warnings: MutableList<String>, criticalErrors: MutableList<String>) {
  sprintSyncField?.let { syncField ->
    val projectsWithoutSyncField = arrayListOf<XdProject>()
    val projectsWithoutUpdateBundle = arrayListOf<XdProject>()
    val projectsWithoutUpdateFieldValue = arrayListOf<XdProject>()
    val projectsWithoutReadFieldValue = arrayListOf<XdProject>()
    // A project without the field goes only into projectsWithoutSyncField. A project that has the
    // field can land in several of the other lists.
    projects.asSequence().forEach { project ->
      project.findProjectField(syncField)?.also { projectField ->
        val bundleProjectField = projectField as? XdBundleProjectCustomField
        // The comparison with false skips fields that are not bundle fields and fields without a
        // bundle; only a bundle the owner cannot update is reported.
        if (bundleProjectField?.bundle?.isAccessible(Operation.UPDATE, owner) == false) {
          projectsWithoutUpdateBundle.add(project)
        }
        if (!projectField.isAccessible(Operation.UPDATE, owner)) {
          projectsWithoutUpdateFieldValue.add(project)
        }
        if (!projectField.isAccessible(Operation.READ, owner)) {
          projectsWithoutReadFieldValue.add(project)
        }
      } ?: projectsWithoutSyncField.add(project)
    }

    val fieldName = syncField.presentation.withQuotation()
    val ownerName = owner.fullName
    if (projectsWithoutUpdateBundle.isNotEmpty()) {
      val projectNames = projectsWithoutUpdateBundle.joinToString { it.name }.withQuotation()
      // When no one is logged in, this comparison fails and the message names the owner.
      if (owner == loggedInUserOrNull?.toXd()) {
        warnings.add(Localization.youCantAddValuesToSyncField(fieldName, fieldName, projectNames))
      } else {
        warnings.add(Localization.ownerCantAddValuesToSyncField(ownerName, fieldName, fieldName, projectNames))
      }
    }
    if (projectsWithoutUpdateFieldValue.isNotEmpty()) {
      val projectNames = projectsWithoutUpdateFieldValue.joinToString { it.name }.withQuotation()
      if (owner == loggedInUserOrNull?.toXd()) {
        warnings.add(Localization.youCantUpdateSyncField(fieldName, fieldName, projectNames))
      } else {
        warnings.add(Localization.ownerCantUpdateSyncField(ownerName, fieldName, fieldName, projectNames))
      }
    }
    appendFieldAccessMessages(fieldName, projectsWithoutReadFieldValue, criticalErrors)

    if (projectsWithoutSyncField.isNotEmpty()) {
      val projectNames = projectsWithoutSyncField.joinToString { it.name }.withQuotation()
      criticalErrors.add(Localization.syncFieldIsNotAttached(fieldName, projectNames))
    }
  }
}

/**
 * Adds nothing when the list of projects is empty. Otherwise it adds one message listing all the
 * projects together.
 */
private fun XdAgile.appendFieldAccessMessages(
  fieldName: String?,
  projects: Collection<XdProject>,
  messages: MutableList<String>) {
  if (projects.any()) {
    val projectNames = projects.joinToString { it.name }.withQuotation()
    if (owner == loggedInUserOrNull?.toXd()) {
      messages.add(Localization.fieldIsNotVisibleToYou(fieldName, projectNames))
    } else {
      messages.add(Localization.fieldIsNotVisibleToOwner(fieldName, owner.fullName, projectNames))
    }
  }
}
