package jetbrains.charisma.smartui.keyword

import jetbrains.charisma.keyword.PredefinedField
import jetbrains.charisma.parser.IssueAttribute
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField

/** The issue's own fields that a search names. */
class PredefinedFieldService {
    /** The fields whose values are moments of time. */
    val instantFields: List<IField> = listOf(IssueAttribute.CREATED, IssueAttribute.UPDATED, IssueAttribute.RESOLVED).map { PredefinedField(it) }
}

/** Gives the same executor to every command that asks. */
class PresetCommandExecutorFactory(private val executor: ICommandExecutor) : ICommandExecutorFactory {
    /**
     * The command list, type, field and context are ignored; every command runs on the one
     * executor given.
     */
    override fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: IContext): ICommandExecutor = executor
}
