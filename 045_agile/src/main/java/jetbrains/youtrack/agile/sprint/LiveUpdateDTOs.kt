package jetbrains.youtrack.agile.sprint

import jetbrains.exodus.entitystore.EntityId

/** The issue's estimation changed from [oldValue] to [newValue] on the boards [agiles]. */
data class ReEstimateDTO(val oldValue: Any?, val newValue: Any?, val agiles: Set<EntityId>, val issue: EntityId)

/** The issue left the sprint; [shouldInformAgileChange] when it is now in the board's backlog. */
data class RemoveFromSprintDTO(val sprint: EntityId, val issue: EntityId, val shouldInformAgileChange: Boolean)

/** The issue left the board; [shouldInformAgileChange] when it is still in the board's backlog. */
data class RemoveFromAgileDTO(val agile: EntityId, val issue: EntityId, val shouldInformAgileChange: Boolean)
