package jetbrains.youtrack.agile.plugin

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import jetbrains.charisma.keyword.BaseField
import jetbrains.charisma.keyword.BaseFields
import jetbrains.charisma.keyword.BaseFieldsProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.agileUsages
import jetbrains.youtrack.agile.persistence.parser.BoardSprintField
import jetbrains.youtrack.agile.persistence.parser.sprintFieldType
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

/** The boards as the search and the commands see them: a "Board X" field of each board, the "Sprint" field, an issue's sprints. */
@Service("issueBoardsProvider")
class IssueBoardsProvider : BaseFieldsProvider {
    /**
     * Registered on start and unregistered on shutdown, so the board fields exist only while this
     * bean does.
     */
    @PostConstruct
    fun register() = BaseFields.register(this)

    @PreDestroy
    fun unregister() = BaseFields.unregister(this)

    /**
     * Built anew on each read: one BoardSprintField per board, then the shared Sprint field.
     */
    override val fields: Iterable<BaseField>
        get() = XdAgile.all().asSequence().map { BoardSprintField(it) }.toList() + sprintFieldType.aloneField

    /** The sprints the issue is in, on the boards of its project. */
    fun getIssueSprints(issue: Entity): Iterable<Entity> {
        val xdIssue = issue.toXd<XdIssue>()
        // Only boards of the issue's project are read; an issue in sprints of two boards gives the
        // sprints of both.
        return xdIssue.project.agileUsages.asSequence()
                .flatMap { it.sprintLogic.getIssueSprints(xdIssue).asSequence() }.map { it.entity }.toList()
    }
}

val issueBoardsProvider: IssueBoardsProvider get() = ServiceLocator.getBean("issueBoardsProvider") as IssueBoardsProvider
