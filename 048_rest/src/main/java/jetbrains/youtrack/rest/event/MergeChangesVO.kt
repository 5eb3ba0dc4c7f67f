/*
 * Builds the XML element for one merged change from an EventMerge, its comments and its already
 * marshalled fields; any argument may be null for the binder, which leaves the matching attribute
 * or element out.
 */
package jetbrains.youtrack.rest.event

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.event.merge.EventMerge
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.rest.issue.beans.Comment

/** One change of an issue: who made it and when, its fields and its comments. */
@XmlRootElement(name = "change")
@XmlType(name = "MergeChanges")
@XmlAccessorType(XmlAccessType.FIELD)
class MergeChangesVO(merge: EventMerge? = null, comments: List<XdIssueComment>? = null, fields: List<CompatibleFieldVO>? = null) {
    /**
     * Login of the merge's author; null when there is no author.
     */
    @XmlAttribute(name = "updaterName")
    val updaterName: String? = merge?.author?.login

    @XmlAttribute(name = "updated")
    val updated: Long? = merge?.timestamp

    /**
     * Comments are converted here; fields arrive already converted and are passed through as they
     * are.
     */
    @XmlElement(name = "comment")
    val comment: List<Comment>? = comments?.map { Comment(it, false) }

    @XmlElement(name = "field")
    val field: List<CompatibleFieldVO>? = fields
}
