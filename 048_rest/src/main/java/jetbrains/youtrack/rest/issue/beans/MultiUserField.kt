/*
 * Serializes a named issue field whose value is a list of users, each rendered by UserFieldValue
 * with the login as text and the full name as an attribute.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.persistent.XdUser

@XmlRootElement(name = "field")
@XmlType(name = "MultiUserField")
@XmlAccessorType(XmlAccessType.FIELD)
class MultiUserField : IssueField {

    @field:XmlElement(name = "value")
    lateinit var value: List<UserFieldValue>

    constructor() : super()

    constructor(name: String, users: Iterable<XdUser>)
            : super(name) {
        // Users are mapped in iteration order; an empty iterable gives an empty value list.
        value = users.map({ user -> UserFieldValue(user) })
    }

}
