/*
 * Holds entity-type names used as labels in REST existence errors, plus a helper that flattens
 * multi-valued request parameters.
 */
package jetbrains.youtrack.rest

import javax.ws.rs.core.MultivaluedMap

object RestEntities {

    const val USER = "User"
    const val GROUP = "Group"
    const val ROLE = "Role"
    const val PERMISSION = "Permission"
    const val PROJECT = "Project"
    const val BUILD = "Project build"
    const val SUBSYSTEM = "Subsystem"
    const val VERSION = "Version"
    const val PROJECT_CUSTOM_FIELD = "Project custom field"
    const val CUSTOM_FIELD_TYPE = "Custom field type"
    const val CUSTOM_FIELD_PROTOTYPE = "Custom field prototype"
    const val ISSUE_LINK_TYPE = "Issue link type"

    /**
     * Each key keeps only its first value, so later values for the same key are dropped.
     */
    fun getSingleValuedMap(map: MultivaluedMap<String, String>): Map<String, String> {
        val result = HashMap<String, String>()
        map.keys.forEach { key ->
            result[key] = map.getFirst(key)
        }
        return result
    }

}
