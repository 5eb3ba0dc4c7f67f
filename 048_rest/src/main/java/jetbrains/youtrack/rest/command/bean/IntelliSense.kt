/*
 * Bundles parser suggestions, recent suggestions and highlight ranges into one IntelliSense XML
 * element, converting each parser object to its bean form. Each list sits inside its own wrapper,
 * so suggestions become item children of suggest, recent ones become recentItem children of
 * recent, and ranges become range children of highlight.
 */
package jetbrains.youtrack.rest.command.bean

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlElementWrapper
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.parser.base.StyleRange

@XmlRootElement(name = "IntelliSense")
@XmlType(name = "IntelliSense")
@XmlAccessorType(XmlAccessType.FIELD)
public class IntelliSense() {

    @XmlElementWrapper(name = "suggest")
    @XmlElement(name = "item")
    public lateinit var item: List<SuggestItem>

    @XmlElementWrapper(name = "recent")
    @XmlElement(name = "recentItem")
    public lateinit var recentItem: List<SuggestItem>

    @XmlElementWrapper(name = "highlight")
    @XmlElement(name = "range")
    public lateinit var range: List<HighlightRange>

    /**
     * Each iterable is walked once into a new list that keeps its order, and an empty input gives
     * an empty list.
     */
    public constructor(suggest: Iterable<jetbrains.youtrack.parser.base.SuggestItem>,
                       recent: Iterable<jetbrains.youtrack.parser.base.SuggestItem>,
                       ranges: Iterable<StyleRange>) : this() {
        this.item = suggest.map { SuggestItem(it) }
        this.recentItem = recent.map { SuggestItem(it) }
        this.range = ranges.map { HighlightRange(it) }
    }
}
