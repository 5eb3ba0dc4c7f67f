package jetbrains.youtrack.agile.persistence

open class AgileStatus internal constructor(val hasJobs: Boolean, val warnings: List<String>, val errors: List<String>) {
    /**
     * Warnings do not affect validity. Only errors make the status invalid.
     */
    val isValid = errors.isEmpty()
}
