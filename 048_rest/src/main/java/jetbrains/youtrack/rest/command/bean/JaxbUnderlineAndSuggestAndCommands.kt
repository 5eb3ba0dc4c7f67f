/*
 * Combines an already-built underline, suggestion and command-list bean into one
 * underlineAndSuggest XML response. It converts nothing itself and only places the three parts
 * under the names underline, suggest and commands.
 */
package jetbrains.youtrack.rest.command.bean

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.restInternal.JaxbSuggest
import jetbrains.youtrack.rest.search.JaxbUnderline

@XmlRootElement(name = "underlineAndSuggest")
@XmlType(name = "JaxbUnderlineAndSuggestAndCommands")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbUnderlineAndSuggestAndCommands() {

    @XmlElement(name = "underline")
    lateinit var underline : JaxbUnderline

    @XmlElement(name = "suggest")
    lateinit var suggest : JaxbSuggest

    @XmlElement(name = "commands")
    lateinit var commands : JaxbCommands

    /**
     * The no-argument constructor leaves all three lateinit fields unset, and reading any of them
     * then throws.
     */
    public constructor(underline : JaxbUnderline, suggest: JaxbSuggest, commands : JaxbCommands) : this() {
        this.underline = underline
        this.suggest = suggest
        this.commands = commands
    }
}
