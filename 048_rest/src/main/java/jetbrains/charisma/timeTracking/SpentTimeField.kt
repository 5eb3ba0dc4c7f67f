package jetbrains.charisma.timeTracking

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.timetracking.persistence.XdTimeTrackingSettings
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

/** The spent-time field of the project when the project tracks time; else null. */
fun TimeTrackingProvider.getTimeTrackingSpentTime(project: Entity): Entity? =
        XdTimeTrackingSettings.all().query(XdTimeTrackingSettings::project eq project.toXd<XdProject>()).firstOrNull()
                ?.takeIf { it.enabled }?.spentTime?.entity
