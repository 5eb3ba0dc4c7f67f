/*
 * Request body holding query strings, each written as a "query" element under a "queries" root.
 * The no-arg constructor leaves the list unset for the unmarshaller.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "queries")
@XmlType(name = "CountRequest")
@XmlAccessorType(XmlAccessType.FIELD)
class CountRequest {
    @XmlElement(name = "query")
    lateinit var query: List<String>

    constructor() {
    }

    /**
     * The list is stored by reference, so later changes to the caller's list show up here.
     */
    constructor(queries: List<String>) : this() {
        this.query = queries
    }
}
