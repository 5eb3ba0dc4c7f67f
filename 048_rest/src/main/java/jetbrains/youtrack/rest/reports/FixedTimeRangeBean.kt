/*
 * Holds an optional time range whose bounds Jackson binds as "from" and "to".
 */
package jetbrains.youtrack.rest.reports

import com.fasterxml.jackson.annotation.JsonProperty

data class FixedTimeRangeBean(@JsonProperty("from") var from: Long? = null, @JsonProperty("to") var to: Long? = null)
