package jetbrains.youtrack.api.commands

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IField

/** What a command does to the issues. */
interface ICommandExecutor {
    /** The command as the user reads it, in HTML. */
    val presentation: String

    /** The command as the logs show it. */
    val debugDescription: String get() = presentation

    /** Whether the command must run after the others of its line. */
    val isTailCommand: Boolean get() = false

    /** The field the command changes; null when it is not one field's. */
    val field: IField? get() = null

    /** Applies the command to the issue. */
    fun execute(issue: Entity)
}
