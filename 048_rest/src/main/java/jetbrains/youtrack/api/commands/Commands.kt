package jetbrains.youtrack.api.commands

import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.parser.base.SuggestItem

/** A parsed command line: its spans and its commands. */
interface ICommandList {
    /**
     * The service's parser makes one cell per command, in the order of the text.
     */
    val cells: List<ICell>
    val commands: List<ICommand>
    /** The commands without errors. */
    val validCommands: List<ICommand>
}

/** A command that may be meant instead of an erroneous one. */
class CommandQuickFix() {
    var description: String = ""

    constructor(description: String) : this() {
        this.description = description
    }
}

/** Parses and runs commands on issues. */
interface CommandService {
    /**
     * Runs the command on the issue, then adds the comment (visible to the group when one is given);
     * throws a LocalizedLogicException when a command cannot be run, and changes nothing then.
     */
    fun execute(issue: Entity, command: String?, comment: String?, group: Entity?, disableNotifications: Boolean)

    fun parse(command: String?, context: Context): ICommandList

    /**
     * The caret is clamped to the text. At most limit items are returned, in the order they were
     * collected.
     */
    fun suggest(commandList: ICommandList, caret: Int, limit: Int): List<SuggestItem>
}

/**
 * A getter, but it returns the same single object on every read.
 */
val commandService: CommandService get() = jetbrains.youtrack.commands.impl.CommandServiceImpl
