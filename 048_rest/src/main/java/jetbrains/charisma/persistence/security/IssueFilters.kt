package jetbrains.charisma.persistence.security

import jetbrains.charisma.persistent.Permissions
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/** The issues without the deleted ones (issues of this tracker have no drafts: they are stored when reported). */
fun Permissions.excludeDraftsAndDeleted(issues: XdQuery<XdIssue>): XdQuery<XdIssue> = issues.query(XdIssue::isDeleted eq false)
