package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.and
import kotlinx.dnq.query.query
import kotlinx.dnq.query.firstOrNull

/**
 * Looks up the settings row for this sprint and user. If several rows match, only the first is
 * returned, and null is returned when none exist.
 */
fun XdSprint.findSwimlaneSettings(user: XdUser = xdLoggedInUser): XdUserSwimlaneSettings? {
    return XdUserSwimlaneSettings.query(
            (XdUserSwimlaneSettings::sprint eq this) and (XdUserSwimlaneSettings::user eq user)
    ).firstOrNull()
}

fun XdSprint.findOrNewSwimlaneSettings(user: XdUser = xdLoggedInUser): XdUserSwimlaneSettings {
    // Reuses an existing row so repeated calls don't create a second settings entity for the same
    // sprint and user.
    return findSwimlaneSettings(user) ?:
            XdUserSwimlaneSettings.new {
                this.user = user
                // Qualified receiver: inside new {}, plain this is the new settings entity, not
                // the sprint.
                this.sprint = this@findOrNewSwimlaneSettings
            }
}
