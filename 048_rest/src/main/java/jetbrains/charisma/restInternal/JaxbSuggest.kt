/*
 * Carries query completions as XML: the query and caret are attributes, and each parser suggestion
 * becomes an item element through the REST SuggestItem wrapper.
 */
package jetbrains.charisma.restInternal

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.rest.command.bean.SuggestItem

/** The completions of a query or command at a caret. */
@XmlRootElement(name = "suggest")
@XmlType(name = "JaxbSuggest")
@XmlAccessorType(XmlAccessType.FIELD)
class JaxbSuggest() {
    @XmlAttribute(name = "query")
    var query: String = ""

    @XmlAttribute(name = "caret")
    var caret: Int = 0

    @XmlElement(name = "item")
    var item: List<SuggestItem> = emptyList()

    /**
     * Fills the bean for answers, converting suggestions in order; the empty primary constructor
     * that JAXB needs leaves an empty query, caret 0 and no items.
     */
    constructor(query: String, caret: Int, items: Iterable<jetbrains.youtrack.parser.base.SuggestItem>) : this() {
        this.query = query
        this.caret = caret
        this.item = items.map { SuggestItem(it) }
    }
}
