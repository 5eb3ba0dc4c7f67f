/*
 * Exposes a board's stored status as a REST entity with a fixed id, and reads each value from that
 * status on every access.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.api.rest.RestPublic

@RestPublic
open class AgileStatus(private val status: jetbrains.youtrack.agile.persistence.AgileStatus? = null) : Entity() {
    override val id: String get() = "boardStatus"
    /**
     * Every getter dereferences status with !!, so an instance built with the default null throws
     * on any of these reads.
     */
    open val valid: Boolean
        get() = status!!.isValid
    open val hasJobs: Boolean
        get() = status!!.hasJobs
    open val warnings: List<String>
        get() = status!!.warnings
    open val errors: List<String>
        get() = status!!.errors
}
