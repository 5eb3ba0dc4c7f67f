/*
 * Converts a parser suggestion into an item element, with each property bound through its getter.
 * Optional values are stored as null rather than empty or false, so JAXB leaves those elements
 * out. The completion and match offsets are each packed into a SuggestRange.
 */
package jetbrains.youtrack.rest.command.bean

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "item")
@XmlType(name = "SuggestItem")
public class SuggestItem() {

    @get:XmlElement(name = "styleClass")
    public var styleClass: String? = null

    @get:XmlElement(name = "prefix")
    public var prefix: String? = null

    @get:XmlElement(name = "option")
    public var option: String? = null

    @get:XmlElement(name = "complete")
    public var complete: Boolean? = null

    @get:XmlElement(name = "suffix")
    public var suffix: String? = null

    @get:XmlElement(name = "description")
    public var description: String? = null

    @get:XmlElement(name = "htmlDescription")
    public var htmlDescription: Boolean? = null

    @get:XmlElement(name = "caret")
    public var caret: Int? = null

    @get:XmlElement(name = "completion")
    public var completion: SuggestRange? = null

    @get:XmlElement(name = "match")
    public var match: SuggestRange? = null

    public constructor(item: jetbrains.youtrack.parser.base.SuggestItem) : this() {
        // TokenStyleUtil maps the suggestion type to keyword, field or error, and to null for any
        // other type.
        this.styleClass = TokenStyleUtil.getStyle(item)
        this.prefix = if (item.prefix.isNullOrEmpty()) null else item.prefix
        this.option = item.option
        // False becomes null, so complete and htmlDescription are written only when true.
        this.complete = if (item.isComplete) true else null
        this.suffix = if (item.suffix.isNullOrEmpty()) null else item.suffix
        this.description = item.description
        this.htmlDescription = if (item.isHtmlDescription) true else null
        this.caret = item.caretPosition
        this.completion = SuggestRange(item.completionStart, item.completionEnd)
        this.match = SuggestRange(item.matchingStart, item.matchingEnd)
    }
}
