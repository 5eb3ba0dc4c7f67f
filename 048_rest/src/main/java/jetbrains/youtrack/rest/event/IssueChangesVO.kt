/*
 * Builds the change history of one issue for XML or JSON output: the issue bean plus one
 * MergeChangesVO per merged group of events. The first merge from getDirectEventMerges is dropped.
 * Only merges with a visible event that has a renderer are kept. A merge becomes an entry only if
 * it yields marshalled field changes or comments.
 */
package jetbrains.youtrack.rest.event

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.event.merge.getDirectEventMerges
import jetbrains.youtrack.event.renderer.eventRendererDispatch
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.rest.issue.beans.Issue

import kotlinx.dnq.toXd

@XmlRootElement(name = "changes")
@XmlType(name = "IssueChanges")
@XmlAccessorType(XmlAccessType.FIELD)
class IssueChangesVO(xdIssue: XdIssue? = null) {
    @XmlElement(name = "issue")
    val issue: Issue
    @XmlElement(name = "change")
    val change: List<MergeChangesVO>

    init {

        // Constructing this without an issue throws at the !!.
        issue = Issue (xdIssue!!, false, false, { true })
        change = xdIssue
                .getDirectEventMerges()
                .drop(1)
                .filter { it.isVisible { eventRendererDispatch.findRenderer(it) != null } }
                .asIterable()
                .mapNotNull { merge ->
                    val fields = merge.getVisibleEvents().mapNotNull { eventMarshaller.marshallCompat(it) }
                    val commentsCategory = jetbrains.youtrack.event.category.commentsCategory
                    val comments = merge.getVisibleEvents { it.category == commentsCategory }
                            .map { it.target.toXd<XdIssueComment>() }
                    // Comment events are mapped to their target XdIssueComment entities, and
                    // merges with neither comments nor fields are skipped.
                    if (comments.isEmpty() && fields.isEmpty()) null else MergeChangesVO(merge, comments, fields)
                }
    }
}
