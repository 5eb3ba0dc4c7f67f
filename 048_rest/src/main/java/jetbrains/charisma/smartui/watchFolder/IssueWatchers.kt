package jetbrains.charisma.smartui.watchFolder

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLink
import jetbrains.youtrack.persistent.XdIssueTag
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.toXd

/**
 * The users who watch an issue: the owners of a star tag on it; and those who watch an issue that it
 * duplicates, each with the issue they watch.
 */
class IssueWatchers(val issue: Entity) {
    var watchers: List<Entity> = emptyList()
        private set
    var duplicatesWatchers: Map<Entity, Entity> = emptyMap()
        private set

    /**
     * A user is counted once in each group, and calculate keeps the two groups apart.
     */
    val size: Int get() = watchers.size + duplicatesWatchers.size

    /**
     * Until this is called, both collections are empty and size is 0.
     */
    fun calculate() {
        val xdIssue = issue.toXd<XdIssue>()
        val own = starOwners(xdIssue)
        watchers = own.map { it.entity }
        // Only Duplicate links whose source is this issue are followed.
        val duplicates = XdIssueLink.all().asSequence()
                .filter { it.prototype.name == "Duplicate" && it.source == xdIssue }
                .map { it.target }
        val result = LinkedHashMap<Entity, Entity>()
        // The issue's own watchers are left out, and a user who watches several duplicates is tied
        // to the first one only.
        duplicates.forEach { duplicate ->
            starOwners(duplicate).filter { it !in own }.forEach { result.putIfAbsent(it.entity, duplicate.entity) }
        }
        duplicatesWatchers = result
    }

    private fun starOwners(issue: XdIssue) = XdIssueTag.all().asSequence()
            .filter { it.name == STAR && issue.tags.contains(it) }
            .map { it.owner }.distinct().toList()

    companion object {
        const val STAR = "Star"
    }
}
