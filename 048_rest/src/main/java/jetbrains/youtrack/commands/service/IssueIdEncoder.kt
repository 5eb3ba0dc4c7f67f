package jetbrains.youtrack.commands.service

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue

/** Reads lists of issue ids. */
class IssueIdEncoder {
    /** The readable issues of a comma- or space-separated list of ids such as "DEMO-1, DEMO-2"; unknown ids are left out. */
    fun toIssues(ids: String?): List<Entity> = ids.orEmpty().split(',', ' ').map { it.trim() }.filter { it.isNotEmpty() }
            .mapNotNull { XdIssue.findById(it) }.filter { it.isAccessible(Operation.READ) }.map { it.entity }
}

/**
 * The class has no fields, so one instance serves every caller.
 */
val issueIdEncoder = IssueIdEncoder()
