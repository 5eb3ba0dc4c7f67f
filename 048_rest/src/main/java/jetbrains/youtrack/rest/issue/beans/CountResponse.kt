/*
 * Response body holding integer counts, each written as a "count" element under a "counts" root.
 * The no-arg constructor leaves the list unset for the unmarshaller.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "counts")
@XmlType(name = "CountResponse")
@XmlAccessorType(XmlAccessType.FIELD)
class CountResponse {
    @XmlElement(name = "count")
    lateinit var count: List<Int>

    constructor() {
    }

    /**
     * The list is stored by reference, so later changes to the caller's list show up here.
     */
    constructor(counts: List<Int>) : this() {
        this.count = counts
    }
}
