package jetbrains.youtrack.persistent

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence

/**
 * Subtask links are told apart by their prototype's name. parent and subtasks both read every
 * issue link to find them.
 */
private const val SUBTASK = "Subtask"

/** The issue that this one is a subtask of (the source of its subtask link). */
val XdIssue.parent: XdIssue?
    get() = XdIssueLink.all().asSequence().firstOrNull { it.prototype.name == SUBTASK && it.target == this }?.source

/** The subtasks of the issue (the targets of its subtask links). */
val XdIssue.subtasks: XdQuery<XdIssue>
    get() = XdIssueLink.all().asSequence().filter { it.prototype.name == SUBTASK && it.source == this }.map { it.target }.toList().asQuery(XdIssue)
