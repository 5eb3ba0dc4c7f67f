/*
 * Wraps several SearchResult beans under a searchResults root, one searchResult element each, in
 * the order the iterable yields them.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "searchResults")
@XmlType(name = "SearchResultList")
@XmlAccessorType(XmlAccessType.FIELD)
class SearchResultList {
    @field:XmlElement(name = "searchResult")
    lateinit var searchResult: List<SearchResult>

    constructor()

    constructor(results: Iterable<SearchResult>) : this() {
        // toList copies the results into a new list when the object is built.
        searchResult = results.toList()
    }
}
