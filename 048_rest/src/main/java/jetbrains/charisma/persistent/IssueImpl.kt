package jetbrains.charisma.persistent

import jetbrains.exodus.entitystore.Entity

/** The legacy class of issues. */
object IssueImpl {
    /** Whether the issue is a draft: it is numbered in its project only when submitted. */
    fun isDraft(issue: Entity): Boolean = issue.getProperty("numberInProject") == null
}
