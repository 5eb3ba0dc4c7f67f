/*
 * Adds a many-to-many sprints link to XdIssue as the reverse of XdSprint::issues. Also checks
 * whether a proposed sprint name clashes with the localized name of a reserved sprint.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdLink0_N

const val SPRINT_TO_ISSUE_ASSOCIATION_NAME = "_issues"
const val ISSUE_TO_SPRINT_ASSOCIATION_NAME = "_sprints"

/**
 * The issue side is stored as "_sprints" and the sprint side as "_issues". With CLEAR on both
 * sides, deleting either end removes only the links and never the linked entities.
 */
private val sprintsDelegate = xdLink0_N(XdSprint::issues,
        dbPropertyName = ISSUE_TO_SPRINT_ASSOCIATION_NAME,
        dbOppositePropertyName = SPRINT_TO_ISSUE_ASSOCIATION_NAME,
        onDelete = OnDeletePolicy.CLEAR,
        onTargetDelete = OnDeletePolicy.CLEAR).provideDelegate(null, XdIssue::sprints)

val XdIssue.sprints: XdMutableQuery<XdSprint> by sprintsDelegate


// A sprint name must not match the localized name of a reserved sprint in any supported locale
fun isValidSprintName(name: String) : Boolean {
    // Case and outer spaces are ignored, so " X " is rejected whenever any supported locale
    // renders either reserved key as "x".
    val trimmedName = name.trim().toLowerCase()

    return listOf(Localization.currentSprintKey, Localization.defaultSprintKey)
            .flatMap { key -> localizer.supportedLocales.map { localizer.getMsgInLocale(key, it.locale).toLowerCase() } }
            .contains(trimmedName)
            .not()
}
