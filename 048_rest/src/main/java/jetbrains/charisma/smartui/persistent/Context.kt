package jetbrains.charisma.smartui.persistent

import jetbrains.exodus.entitystore.Entity

/** What a search or a command works in: the issues and projects it applies to. */
class Context {
    /** The issues a command applies to. */
    var selectedIssues: Iterable<Entity> = emptyList()

    /** The projects a command is parsed for when it has no issues. */
    var selectedProjects: Iterable<Entity> = emptyList()
}
