package jetbrains.youtrack.agile.sprint

import jetbrains.youtrack.agile.persistence.addIssue
import jetbrains.youtrack.agile.persistence.getReportedIssues
import jetbrains.youtrack.agile.persistence.removeIssue
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import org.springframework.stereotype.Service

/** Moves issues between the sprints of a board. */
@Service("sprintIssuesService")
class SprintIssuesService {
    /** Takes the unresolved issues of [source] out of it and puts them into [target]. */
    fun moveUnresolvedIssues(source: Sprint, target: Sprint) {
        val from = source.xdEntity
        val to = target.xdEntity
        // Listed first so that removing issues does not change the query being walked. Each issue
        // leaves the source before it joins the target.
        from.getReportedIssues().query(XdIssue::resolved eq null).asSequence().toList().forEach { issue ->
            from.removeIssue(issue)
            to.addIssue(issue)
        }
    }
}
