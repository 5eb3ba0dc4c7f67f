/*
 * Holds an agile board's access mode: project-based with no group, or group-based with a given
 * user group.
 */
package jetbrains.youtrack.agile.persistence.builder

import jetbrains.youtrack.persistent.XdUserGroup

class AgileAccessSettings(val group: XdUserGroup?, val isProjectBased: Boolean) {

    companion object {
        fun createProjectBased(): AgileAccessSettings {
            return AgileAccessSettings(null, true)
        }

        /**
         * The group may still be null in this mode.
         */
        fun createGroupBased(group: XdUserGroup?): AgileAccessSettings {
            return AgileAccessSettings(group, false)
        }
    }
}
