package jetbrains.youtrack.api.commands

import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField

/** What a command does with a field's value: "add" it, "remove" it; a plain value (null) sets it. */
@Suppress("EnumEntryName")
enum class PredefinedCommandType { add, remove }

/** The field and the context a command is read for. */
interface ICommandParserPredicate {
    val field: IField?
    val context: IContext
}

/** Makes what runs a command: a field value that commands can set, add or remove. */
interface ICommandExecutorFactory {
    /**
     * A factory accepts every field and context unless it overrides this. The command parser takes
     * the first found factory that accepts.
     */
    fun canCreateExecutor(predicate: ICommandParserPredicate): Boolean = true

    /** What runs the command of the type on the field; null when the value cannot be put there. */
    fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: IContext): ICommandExecutor?
}
