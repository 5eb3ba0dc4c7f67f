/*
 * Packages one search query string and its matching issues as a searchResult element, with the
 * issues nested under an issues wrapper. The constructor walks the query eagerly and builds one
 * Issue bean per match, using the caller's wikify flag and field filter.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlElementWrapper
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable

@XmlRootElement(name = "searchResult")
@XmlType(name = "SearchResult")
@XmlAccessorType(XmlAccessType.FIELD)
class SearchResult {

    @field:XmlElement(name = "search")
    lateinit var search: String

    @field:XmlElementWrapper(name = "issues")
    @field:XmlElement(name = "issue")
    lateinit var issue: List<Issue>

    constructor()

    constructor(search: String, issues: XdQuery<out XdIssue>,
                wikifyDescription: Boolean, shouldIncludeField: (String) -> Boolean) : this() {
        this.search = search
        // The third Issue argument is fixed at false here, whatever the caller passes.
        issue = issues.asIterable().map { issue ->
            Issue(issue, wikifyDescription, false, shouldIncludeField)
        }
    }

}
