/*
 * Pairs a user with an issue as a watcher element that contains a user reference and an issue
 * reference. The two-argument constructor wraps the XdUser in a UserRef and the XdIssue in an
 * IssueRef. The no-arg constructor leaves both fields unset for JAXB.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.rest.user.beans.UserRef

@XmlRootElement(name = "watcher")
@XmlType(name = "Watcher")
@XmlAccessorType(XmlAccessType.FIELD)
class Watcher {

    @field:XmlElement(name = "user")
    lateinit var user: UserRef

    @field:XmlElement(name = "issue")
    lateinit var issue: IssueRef

    constructor()

    constructor(user: XdUser, issue: XdIssue) : this() {
        this.user = UserRef(user)
        this.issue = IssueRef(issue)
    }
}
