/*
 * Reads, runs and suggests the issue command language. parse collects the projects of the selected
 * issues and selected projects, and a Parser reads the text once from left to right. For each
 * command it makes a Command, a PluginCommand or an ErrorCommand and records a cell with that
 * command's span. execute parses the line, refuses it if any command is an error, applies each
 * command to the issue in order, then adds an optional comment and remembers the text. suggest
 * takes the parsed CommandList's text and projects and offers field names, their values and the
 * keywords that match the word at the caret.
 */
package jetbrains.youtrack.commands.impl

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.persistent.silentApplyEventMarker
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.youtrack.api.commands.CommandQuickFix
import jetbrains.youtrack.api.commands.CommandService
import jetbrains.youtrack.api.commands.ICell
import jetbrains.youtrack.api.commands.ICommand
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.ICommandParserPredicate
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.charisma.keyword.BaseField
import jetbrains.charisma.keyword.BaseFields
import jetbrains.charisma.smartui.parser.filterCreator.WriteableFieldNode
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.api.parser.SuggestionType
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.parser.base.SuggestItem
import jetbrains.youtrack.parser.base.SuggestItemImpl
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLink
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.toXd
import webr.framework.function.HtmlStringUtil

/**
 * The command language: a line of commands, each a field name and a value ("Priority Critical",
 * "{Fix versions} 1.0"), or only a value that names one field's value ("Critical"); "remove" before a
 * command takes a value off a multi-value field; "tag X" and "untag X", "star" and "unstar", "vote"
 * and "unvote"; the name of a link type's direction and an issue id ("relates to X-1", "subtask of X-2").
 * Values and field names of several words may be written in braces.
 */
object CommandServiceImpl : CommandService {
    /**
     * Used only by suggest. Keywords are put after the fields and values, so a field value with
     * the same text keeps its own description.
     */
    private val keywords = listOf("tag", "untag", "star", "unstar", "vote", "unvote", "remove")

    /**
     * The context holds only this issue, so only its project's fields and values are known. Errors
     * are checked before anything runs, so an unknown command leaves the issue untouched. If a
     * later command throws, the earlier commands in the line have already been applied.
     */
    override fun execute(issue: Entity, command: String?, comment: String?, group: Entity?, disableNotifications: Boolean) {
        val xdIssue = issue.toXd<XdIssue>()
        val context = Context().apply { selectedIssues = listOf(issue) }
        val list = parse(command, context)
        // The first error's text goes into the message, e.g. "Unknown command: Foo" when Foo is no
        // field's value.
        list.commands.firstOrNull { it.isError }?.let { throw LocalizedLogicException("Unknown command: ${it.text}") }
        // The marker is added before applying and removed in finally, so it is removed even when a
        // command or the comment check throws.
        if (disableNotifications) silentApplyEventMarker.add()
        try {
            // Only ErrorCommand returns a null executor, and errors were rejected above.
            list.commands.forEach { it.commandExecutor!!.execute(issue) }
            if (!comment.isNullOrBlank()) {
                val user = xdLoggedInUser
                // This check runs after the commands, so missing comment permission throws with
                // the field changes already made.
                if (!user.hasPermissionInProject(Permission.CREATE_COMMENT, xdIssue.project)) {
                    throw LocalizedLogicException("You have no permission to comment issue ${xdIssue.idReadable}")
                }
                val added = xdIssue.addComment(comment, user)
                group?.let { added.permittedGroup.add(it.toXd<XdUserGroup>()) }
            }
        } finally {
            if (disableNotifications) silentApplyEventMarker.remove()
        }
        // Reached only when nothing threw. A null or blank command is not remembered.
        if (!command.isNullOrBlank()) RecentCommandsCache.get(xdLoggedInUser.entity).remember(command)
    }

    /**
     * Projects from issues and from selected projects are merged without duplicates. A null
     * command parses as empty text and gives no commands.
     */
    override fun parse(command: String?, context: Context): ICommandList {
        val projects = (context.selectedIssues.map { it.toXd<XdIssue>().project } +
                context.selectedProjects.map { it.toXd<XdProject>() }).distinct()
        return Parser(command ?: "", projects, context).parse()
    }

    /**
     * Finds the word at the caret. start scans back to whitespace or '{', end scans forward to
     * whitespace or '}', and only the text before the caret is the prefix. Example: "Priority Cri"
     * with caret 12 gives start 9, end 12 and prefix "Cri".
     */
    override fun suggest(commandList: ICommandList, caret: Int, limit: Int): List<SuggestItem> {
        // Only lists made by parse work here; any other ICommandList type fails the cast.
        val list = commandList as CommandList
        val text = list.text
        val at = caret.coerceIn(0, text.length)
        var start = at
        while (start > 0 && !text[start - 1].isWhitespace() && text[start - 1] != '{') start--
        var end = at
        while (end < text.length && !text[end].isWhitespace() && text[end] != '}') end++
        val prefix = text.substring(start, at)
        // Insertion order keeps earlier projects' names and values first. putIfAbsent keeps the
        // first description of a repeated text. The description is "field", the owning field's
        // name, or "command".
        val options = LinkedHashMap<String, Pair<String, SuggestionType>>()
        list.fieldsOfProjects().forEach { pcf ->
            options.putIfAbsent(pcf.prototype.name, "field" to SuggestionType.CATEGORY_NAME)
            valuesOf(pcf).forEach { options.putIfAbsent(it, pcf.prototype.name to SuggestionType.CATEGORY_VALUE) }
        }
        keywords.forEach { options.putIfAbsent(it, "command" to SuggestionType.COMMAND_TYPE) }
        // A case-insensitive prefix match; limit cuts the matches in insertion order.
        return options.entries.filter { it.key.startsWith(prefix, ignoreCase = true) }.take(limit).map { (option, d) ->
            SuggestItemImpl().apply {
                // Texts with whitespace are braced so the parser reads them as one unit, e.g.
                // "{Fix versions}".
                this.option = if (option.any { it.isWhitespace() }) "{$option}" else option
                this.description = d.first
                this.suffix = " "
                // The whole word is replaced, including text after the caret, while the matching
                // range covers only the typed prefix.
                this.completionStart = start
                this.completionEnd = end
                this.matchingStart = 0
                this.matchingEnd = prefix.length
                setSuggestionType(d.second.type)
            }
        }
    }

    /**
     * Values as unlocalized primitive text: the same strings the parser matches and suggest
     * offers.
     */
    internal fun valuesOf(pcf: XdProjectCustomField): List<String> =
            pcf.prototype.type.suggestValues(pcf).map { pcf.prototype.type.present(it, DetalizationLevel.PRIMITIVE_NO_LOCALIZATION) }

    /**
     * Parser sets type 2 for a parsed command and 3 for an error.
     */
    class Cell(private val type: Int, override val start: Int, override val end: Int) : ICell {
        override fun getType() = type
    }

    class CommandList(val text: String, private val projects: List<XdProject>, override val cells: List<ICell>,
                      override val commands: List<ICommand>) : ICommandList {
        override val validCommands: List<ICommand> get() = commands.filter { !it.isError }

        /**
         * Fields listed project by project; a field in several projects can appear more than once.
         */
        fun fieldsOfProjects(): List<XdProjectCustomField> = projects.flatMap { it.fields.asSequence().toList() }
    }

    /** A command of the line; applied to each issue in turn. */
    abstract class Command(private val text: String, private val delete: Boolean) : ICommand, ICommandExecutor {
        override fun getText() = text
        override fun isError() = false
        override fun isDelete() = delete
        override fun getCommandExecutor(): ICommandExecutor? = this
        override fun getQuickFixes(): Iterable<CommandQuickFix> = emptyList()
        override val presentation: String get() = HtmlStringUtil.html(text)
        /**
         * Converts the entity and calls apply, so each subclass works on an XdIssue.
         */
        override fun execute(issue: Entity) = apply(issue.toXd())

        abstract fun apply(issue: XdIssue)
    }

    /**
     * Has no executor. When a bare value belongs to several fields, fixes hold one full command
     * per field.
     */
    class ErrorCommand(private val text: String, private val fixes: List<CommandQuickFix>) : ICommand {
        override fun getText() = text
        override fun isError() = true
        override fun isDelete() = false
        override fun getCommandExecutor(): ICommandExecutor? = null
        override fun getQuickFixes(): Iterable<CommandQuickFix> = fixes
    }

    /** Sets (or adds, or with "remove" takes off) a value of a field. */
    class FieldCommand(text: String, private val fieldName: String, private val value: String, delete: Boolean) : Command(text, delete) {
        override fun apply(issue: XdIssue) {
            // The field is looked up by case-insensitive name in this issue's own project. A field
            // known at parse time from another selected project can therefore be missing here.
            val pcf = issue.project.fields.asSequence().firstOrNull { it.prototype.name.equals(fieldName, true) }
                    ?: throw LocalizedLogicException("Project ${issue.project.shortName} has no field $fieldName")
            if (!issue.isAccessible(Operation.UPDATE) || !pcf.isAccessibleInIssue(Operation.UPDATE, issue)) {
                throw LocalizedLogicException("You have no permission to change $fieldName of issue ${issue.idReadable}")
            }
            val prototype = pcf.prototype
            // "-" or the field's empty text, in any case, clears the field.
            val isEmpty = value == "-" || value.equals(pcf.emptyFieldText, true)
            // "me" in a field whose type name starts with "user" is the logged-in user. Any other
            // value that does not convert throws.
            val parsed = if (isEmpty) null else (if (value.equals("me", true) && prototype.typeName.startsWith("user")) xdLoggedInUser
            else pcf.createValueFromString(value)) ?: throw LocalizedLogicException("$value is not a value of $fieldName")
            val current = prototype.getValues(issue)
            // For a multi-value field holding [A]: adding B gives [A, B], adding A again gives
            // [A], and removing A gives []. A single-value field is replaced by the new value.
            val values = when {
                parsed == null -> emptyList()
                isDelete -> current.filter { it != parsed }
                prototype.type.isMultiValue -> (current + parsed).distinct()
                else -> listOf(parsed)
            }
            // Removing may empty a required field; only setting and clearing check canBeEmpty.
            if (values.isEmpty() && !pcf.canBeEmpty && !isDelete) throw LocalizedLogicException("$fieldName is required")
            prototype.setValues(issue, values)
        }
    }

    /**
     * Tags belong to the logged-in user. untag finds the user's tag and does nothing when there is
     * none; tag finds or creates it and adds it only once.
     */
    class TagCommand(text: String, private val tagName: String, private val untag: Boolean) : Command(text, untag) {
        override fun apply(issue: XdIssue) {
            val user = xdLoggedInUser
            if (untag) {
                XdIssueTag.find(user, tagName)?.let { issue.tags.remove(it) }
            } else {
                val tag = XdIssueTag.findOrCreate(user, tagName)!!
                if (!issue.tags.contains(tag)) issue.tags.add(tag)
            }
        }
    }

    class VoteCommand(text: String, private val unvote: Boolean) : Command(text, unvote) {
        override fun apply(issue: XdIssue) {
            val user = xdLoggedInUser
            // Voting for your own issue throws, but unvoting does not. Adding is skipped when the
            // user already voted.
            if (issue.reporter == user && !unvote) throw LocalizedLogicException("You cannot vote for your own issue")
            if (unvote) issue.voters.remove(user) else if (!issue.voters.contains(user)) issue.voters.add(user)
        }
    }

    /** Links the issue to another by the name of a link type's direction; with "remove", unlinks them. */
    class LinkCommand(text: String, private val role: String, private val otherId: String, delete: Boolean) : Command(text, delete) {
        /**
         * role names either direction. If it equals sourceToTarget, this issue is the source;
         * otherwise the other issue is.
         */
        override fun apply(issue: XdIssue) {
            if (!issue.isAccessible(Operation.UPDATE)) throw LocalizedLogicException("You have no permission to link issue ${issue.idReadable}")
            // Parser builds a LinkCommand only after findById found the id at parse time.
            val other = XdIssue.findById(otherId)!!
            val prototype = XdIssueLinkPrototype.find(role)!!
            val (source, target) = if (prototype.sourceToTarget.equals(role, true)) issue to other else other to issue
            // Removing deletes every link of this type from exactly this source to this target.
            // The matches are collected into a list before any is deleted.
            if (!isDelete) prototype.link(source, target)
            else XdIssueLink.all().asSequence().filter { it.prototype == prototype && it.source == source && it.target == target }.toList().forEach { it.delete() }
        }
    }

    /** A command of a field that a part brings (see [BaseFields]): runs the executor that the field's value made. */
    class PluginCommand(private val text: String, private val executor: ICommandExecutor, private val delete: Boolean) : ICommand {
        override fun getText() = text
        override fun isError() = false
        override fun isDelete() = delete
        override fun getCommandExecutor(): ICommandExecutor = executor
        override fun getQuickFixes(): Iterable<CommandQuickFix> = emptyList()
    }

    /**
     * Reads the text in one pass with cursor i. Fields, part fields, names and link roles are read
     * once, when the parser is built.
     */
    private class Parser(val text: String, val projects: List<XdProject>, val context: Context) {
        private var i = 0
        private val cells = ArrayList<ICell>()
        private val commands = ArrayList<ICommand>()
        private val fields = projects.flatMap { it.fields.asSequence().toList() }
        private val pluginFields = BaseFields.all.filter { it.allows(AliasFlag.COMMAND) }
        /**
         * Longest first, so a longer name wins over its prefix, e.g. "Fix versions" over "Fix".
         */
        private val fieldNames = (fields.map { it.prototype.name } + pluginFields.map { it.name }).distinct().sortedByDescending { it.length }
        /**
         * Both direction names of every link type, longest first for the same reason as
         * fieldNames.
         */
        private val linkRoles = XdIssueLinkPrototype.all().asSequence().flatMap { sequenceOf(it.sourceToTarget, it.targetToSource) }
                .distinct().sortedByDescending { it.length }.toList()

        /**
         * Each round reads one command: an optional "remove", then keywords, then link roles, then
         * a field name or bare value. Keywords are tried only without "remove", so "remove tag X"
         * is read as a link role or a field command.
         */
        fun parse(): CommandList {
            while (true) {
                skip()
                if (i >= text.length) break
                val start = i
                var delete = false
                if (word("remove")) {
                    delete = true
                    skip()
                }
                when {
                    !delete && word("tag") -> { skip(); val v = readValue(null); commands += TagCommand(text.substring(start, i), v, false) }
                    !delete && word("untag") -> { skip(); val v = readValue(null); commands += TagCommand(text.substring(start, i), v, true) }
                    !delete && (word("vote") || word("star")) -> commands += VoteCommand(text.substring(start, i), false)
                    !delete && (word("unvote") || word("unstar")) -> commands += VoteCommand(text.substring(start, i), true)
                    else -> linkRoles.firstOrNull { word(it) }?.let { role ->
                        skip()
                        val id = readValue(null)
                        // An unknown issue id makes an error instead of a LinkCommand.
                        commands += if (XdIssue.findById(id) == null) ErrorCommand(text.substring(start, i), emptyList())
                        else LinkCommand(text.substring(start, i), role, id, delete)
                    } ?: readFieldCommand(start, delete)
                }
                // Each branch adds exactly one command, so last() is this one. Its cell runs from
                // start, which includes any "remove", to i.
                cells += Cell(if (commands.last().isError) 3 else 2, start, i)
            }
            return CommandList(text, projects, cells, commands)
        }

        private fun skip() {
            while (i < text.length && text[i].isWhitespace()) i++
        }

        /** At the keyword followed by a space or the end: moves past it. */
        private fun word(keyword: String): Boolean {
            // Case-insensitive, and the keyword must be followed by whitespace or the end, so
            // "tagged" is not "tag". On failure i does not move.
            val end = i + keyword.length
            if (text.regionMatches(i, keyword, 0, keyword.length, true) && (end == text.length || text[end].isWhitespace())) {
                i = end
                return true
            }
            return false
        }

        private fun readFieldCommand(start: Int, delete: Boolean) {
            // a field name, then its value
            val braced = if (i < text.length && text[i] == '{') text.indexOf('}', i).takeIf { it > 0 } else null
            val name = if (braced != null) fieldNames.firstOrNull { it.equals(text.substring(i + 1, braced), true) }
            else fieldNames.firstOrNull { n -> text.regionMatches(i, n, 0, n.length, true) && (i + n.length == text.length || text[i + n.length].isWhitespace()) }
            if (name != null) {
                i = if (braced != null) braced + 1 else i + name.length
                skip()
                // A name that only a part's field has goes to readPluginCommand; a project field
                // of the same name wins.
                if (fields.none { it.prototype.name == name }) return readPluginCommand(start, pluginFields.first { it.name == name }, delete)
                // Known values of all same-named fields across the projects are candidates, so a
                // multi-word value can be read without braces.
                val value = readValue(fields.filter { it.prototype.name == name }.flatMap { valuesOf(it) })
                // A name with no value after it, such as "Priority" at the end, is an error.
                commands += if (value.isEmpty()) ErrorCommand(text.substring(start, i), emptyList())
                else FieldCommand(text.substring(start, i), name, value, delete)
                return
            }
            // a value that names one field's value
            val known = fields.flatMap { f -> valuesOf(f).map { it to f.prototype.name } }
            val valueStart = i
            val value = readValue(known.map { it.first })
            // owners holds the distinct fields with a value equal to the one read, in any case.
            // One owner makes a FieldCommand. None gives an error with no fixes. Several give one
            // fix per field, e.g. "Priority Major" and "Severity Major". The error text starts
            // after "remove".
            val owners = known.filter { it.first.equals(value, true) }.map { it.second }.distinct()
            commands += if (owners.size == 1) FieldCommand(text.substring(start, i), owners[0], value, delete)
            else ErrorCommand(text.substring(valueStart, i), owners.map { CommandQuickFix("$it $value") })
        }

        /** A value of the part's field ("Board A {Sprint 1}"), or none to add to or remove from the field's default. */
        private fun readPluginCommand(start: Int, field: BaseField, delete: Boolean) {
            val value = readValue(field.valueKeys())
            val type = if (delete) PredefinedCommandType.remove else null
            // Wraps the parser's own cell and command lists, not copies, so commands read later
            // appear in it too.
            val list = CommandList(text, projects, cells, commands)
            val parserContext = context
            val pluginField: IField = field
            val predicate = object : ICommandParserPredicate {
                override val field: IField get() = pluginField
                override val context: IContext get() = parserContext
            }
            // With no value, the field's add or remove factory is used. Otherwise the first found
            // value that is an executor factory and accepts the predicate is used.
            val factory = if (value.isEmpty()) {
                if (delete) field.getRemoveValueCommandExecutorFactory(context) else field.getAddValueCommandExecutorFactory(context)
            } else {
                field.findValues(value, context, projects.map { it.entity }).filterIsInstance<ICommandExecutorFactory>()
                        .firstOrNull { it.canCreateExecutor(predicate) }
            }
            val node = field.createNode(FieldAlias(field.name), start)
            // Nodes that are not WriteableFieldNode count as writable. Without write access or a
            // matching command type, no executor is made and the command becomes an error.
            val writable = node !is WriteableFieldNode || node.isWriteAccessibleInProjects(context)
            val executor = if (writable && field.matchesCommandType(type)) factory?.create(list, type, field, context) else null
            commands += if (executor == null) ErrorCommand(text.substring(start, i), emptyList())
            else PluginCommand(text.substring(start, i), executor, delete)
        }

        /** A braced value, else the longest known value at this point, else one word. */
        private fun readValue(known: List<String>?): String {
            if (i < text.length && text[i] == '{') {
                // An unclosed brace takes the rest of the text. The value is trimmed, so "{ 1.0 }"
                // gives "1.0".
                val close = text.indexOf('}', i + 1).let { if (it < 0) text.length else it }
                val value = text.substring(i + 1, close)
                i = minOf(text.length, close + 1)
                return value.trim()
            }
            // Takes the longest known value that matches in any case and ends at whitespace or the
            // end. It returns the known spelling, not the typed one.
            known?.sortedByDescending { it.length }?.firstOrNull { v ->
                text.regionMatches(i, v, 0, v.length, true) && (i + v.length == text.length || text[i + v.length].isWhitespace())
            }?.let {
                i += it.length
                return it
            }
            // Falls back to one word up to the next whitespace. The word is empty only when i is
            // at whitespace or the end.
            val start = i
            while (i < text.length && !text[i].isWhitespace()) i++
            return text.substring(start, i)
        }
    }
}
