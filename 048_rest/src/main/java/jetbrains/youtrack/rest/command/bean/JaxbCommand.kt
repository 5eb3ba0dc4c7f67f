/*
 * Turns one parsed command into a command XML element with a description, error and delete flags,
 * and its quick fixes. The description is the executor's presentation only for a valid command
 * that has an executor; otherwise it is the command text passed through HtmlStringUtil.html.
 */
package jetbrains.youtrack.rest.command.bean

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.api.commands.CommandQuickFix
import jetbrains.youtrack.api.commands.ICommand

import webr.framework.function.HtmlStringUtil

@XmlRootElement(name = "command")
@XmlType(name = "JaxbCommand")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbCommand() {

    @XmlElement(name = "desc")
    lateinit var desc: String

    @XmlElement(name = "error")
    var error: Boolean = false

    @XmlElement(name = "isDelete")
    var isDelete: Boolean = false

    @XmlElement(name = "quickFixes")
    lateinit var quickFixes: List<CommandQuickFix>

    public constructor(command: ICommand) : this() {
        // An erroneous command, or one with no executor, falls back to its own text, so desc is
        // set in every case.
        val presentation: String = if (!command.isError && command.commandExecutor != null)
            command.commandExecutor.presentation else HtmlStringUtil.html(command.getText())
        this.desc = presentation
        this.error = command.isError
        this.isDelete = command.isDelete
        this.quickFixes = command.quickFixes.toList()
    }
}
