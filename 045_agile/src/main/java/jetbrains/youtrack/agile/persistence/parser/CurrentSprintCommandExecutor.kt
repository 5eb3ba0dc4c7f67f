package jetbrains.youtrack.agile.persistence.parser

import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.PredefinedCommandType

/** Adds the issue to (or with "remove" takes it from) the board's sprint that was current when the command was read. */
class CurrentSprintCommandExecutor(sprint: XdSprint, command: PredefinedCommandType?) : ICommandExecutor by SprintCommandExecutor(sprint, command)
