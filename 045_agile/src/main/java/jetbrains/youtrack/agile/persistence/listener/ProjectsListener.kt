/*
 * Keeps attribute-based swimlane values in step with project short-name changes. On an update,
 * updatedAsync compares the old and current keys and, only when they differ, finds the boards that
 * contain the project and renames the matching swimlane value.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeValue
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName
import org.springframework.stereotype.Service

@Service
class ProjectsListener : AgileEntityListener<XdProject> {

    override val entityType: XdEntityType<XdProject> = XdProject

    override fun updatedAsync(old: XdProject, current: XdProject) {
        val oldProjectKey = old.shortName
        val newProjectKey = current.shortName
        // Unchanged keys skip the board query, so other project edits do nothing here.
        if (oldProjectKey != newProjectKey) {
            // Starts from every attribute-based swimlane settings object, takes its distinct
            // parent boards, and keeps those whose projects include the old project entity.
            val agiles = XdAttributeBasedSwimlaneSettings
                    .all().mapDistinct(XdAttributeBasedSwimlaneSettings::parent)
                    .query(XdAgile::projects contains old).asIterable()

            // Swimlane values named after the old project key follow the rename
            agiles.forEach { agile ->
                val settings = agile.swimlaneSettings as XdAttributeBasedSwimlaneSettings

                // Only the first value named after the old key is renamed, so "ABC" becomes "XYZ";
                // with no match, nothing changes.
                settings.values.query(XdAttributeValue::name eq oldProjectKey)
                        .firstOrNull()?.apply {
                            name = newProjectKey
                        }
            }
        }
    }
}
