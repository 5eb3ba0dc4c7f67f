package jetbrains.charisma.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssueLinkPrototype

/** The link types that the tracker itself relies on. */
class IssueLinkTypeAux {
    /** The type of the links from a parent issue to its subtasks. */
    val subtask: Entity get() = (XdIssueLinkPrototype.find("Subtask") ?: throw IllegalStateException("No subtask link type")).entity
}

/**
 * Shared instance. The subtask type is looked up at every read, and the read throws when that type
 * is missing.
 */
val issueLinkTypeAux = IssueLinkTypeAux()
