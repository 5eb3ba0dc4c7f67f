/*
 * JAXB beans that send the highlighting of a command or search query, either alone or paired with
 * completion suggestions. JaxbUnderline builds its ranges from parsed cells, and
 * JaxbStyledUnderline wraps style ranges that are already made. Each AndSuggest class pairs one of
 * them with a JaxbSuggest. Every class keeps a no-argument constructor and mutable fields, so JAXB
 * can create and fill it by field access; server code calls the secondary constructors.
 */
package jetbrains.youtrack.rest.search

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import jetbrains.charisma.restInternal.JaxbSuggest
import jetbrains.youtrack.api.commands.ICell
import jetbrains.youtrack.parser.base.StyleRange
import jetbrains.youtrack.rest.command.bean.HighlightRange
import jetbrains.youtrack.rest.command.bean.TokenStyleUtil

/** The spans of a command line with their styles. */
@XmlRootElement(name = "underline")
@XmlType(name = "JaxbUnderline")
@XmlAccessorType(XmlAccessType.FIELD)
class JaxbUnderline() {
    @XmlAttribute(name = "command")
    var command: String = ""

    @XmlElement(name = "range")
    var range: List<HighlightRange> = emptyList()

    constructor(command: String, cells: List<ICell>) : this() {
        this.command = command
        // A cell spans start to end, so the length is their difference: a cell from 9 to 14
        // becomes StyleRange(9, 5, style). A cell with no known style is sent as "text".
        this.range = cells.map { HighlightRange(StyleRange(it.start, it.end - it.start, TokenStyleUtil.getStyle(it) ?: "text", null)) }
    }
}

@XmlRootElement(name = "underlineAndSuggest")
@XmlType(name = "JaxbUnderlineAndSuggest")
@XmlAccessorType(XmlAccessType.FIELD)
class JaxbUnderlineAndSuggest() {
    /**
     * Both members stay null when JAXB builds the bean empty; the secondary constructor sets them
     * together.
     */
    @XmlElement(name = "underline")
    var underline: JaxbUnderline? = null

    @XmlElement(name = "suggest")
    var suggest: JaxbSuggest? = null

    constructor(underline: JaxbUnderline, suggest: JaxbSuggest) : this() {
        this.underline = underline
        this.suggest = suggest
    }
}

/** The styled spans of a search query. */
@XmlRootElement(name = "styledUnderline")
@XmlType(name = "JaxbStyledUnderline")
@XmlAccessorType(XmlAccessType.FIELD)
class JaxbStyledUnderline() {
    @XmlAttribute(name = "query")
    var query: String = ""

    @XmlElement(name = "range")
    var range: List<HighlightRange> = emptyList()

    constructor(query: String, ranges: List<StyleRange>) : this() {
        this.query = query
        // Each range is wrapped one to one, in the order given.
        this.range = ranges.map { HighlightRange(it) }
    }
}

@XmlRootElement(name = "styledUnderlineAndSuggest")
@XmlType(name = "JaxbStyledUnderlineAndSuggest")
@XmlAccessorType(XmlAccessType.FIELD)
class JaxbStyledUnderlineAndSuggest() {
    @XmlElement(name = "underline")
    var underline: JaxbStyledUnderline? = null

    @XmlElement(name = "suggest")
    var suggest: JaxbSuggest? = null

    constructor(underline: JaxbStyledUnderline, suggest: JaxbSuggest) : this() {
        this.underline = underline
        this.suggest = suggest
    }
}
