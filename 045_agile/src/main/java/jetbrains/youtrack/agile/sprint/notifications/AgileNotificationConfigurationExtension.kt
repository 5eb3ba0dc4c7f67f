/*
 * Provides static helpers for notification rendering: grouping an issue's readable sprints by
 * agile into AgileFieldAdapter objects, building absolute sprint URLs, and choosing a sprint's
 * display text.
 */
package jetbrains.youtrack.agile.sprint.notifications

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.sprints
import jetbrains.youtrack.agile.sprint.getAbsoluteSprintUrl
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.api.notifications.StaticNotificationConfigurationExtension
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class AgileNotificationConfigurationExtension : StaticNotificationConfigurationExtension() {

    /**
     * The base class gets this class and the "AgileUtils" reference name at construction, before
     * any helper is used.
     */
    init {
        clazz = this::class.java
        refName = "AgileUtils"
    }

    companion object {

        /**
         * Groups the readable sprints of the issue by their agile
         */
        @JvmStatic
        fun getAgileFields(issue: NotificationIssueAdapter): List<AgileFieldAdapter> {
            // Sprints the current user cannot read are dropped before grouping, so an agile whose
            // sprints are all unreadable yields no adapter.
            val sprints = issue.adaptedIssue.toXd<XdIssue>().sprints.asIterable().filter { it.isAccessible(Operation.READ) }

            // Sprints are grouped by agile in a hash map, so the order of the returned list is
            // unspecified. For example, sprints A1 and A2 on agile A and B1 on agile B give two
            // adapters.
            val map = hashMapOf<XdAgile, HashSet<XdSprint>>().apply {
                sprints.forEach { sprint ->
                    getOrPut(sprint.agile) { hashSetOf() }.add(sprint)
                }
            }
            return map.map { (agile, xdSprints) -> AgileFieldAdapter(agile, xdSprints) }
        }

        @JvmStatic
        fun getSprintUrl(sprint: Entity): String = getAbsoluteSprintUrl(sprint.toXd())

        @JvmStatic
        fun getSprintPresentation(sprint: Entity): String? {
            // If the agile has sprints disabled, the localized added-to-board text replaces the
            // sprint name.
            sprint.toXd<XdSprint>().run { return if (agile.disableSprints) Localization.addedToBoard() else name }
        }
    }
}
