/*
 * Renders sprint-association changes in issue history, showing each sprint by its name. When the
 * sprint's board has sprints disabled, changes read as added to or removed from the board instead
 * of the default sprint wording. The short forms become "*board" and "/board" in that case.
 * Grouping by board is delegated to AgileToSprints.
 */
package jetbrains.youtrack.agile.sprint.event

import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.sprint.notifications.AgileToSprints
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.adapter.EntityAssociationEventAdapter

class SprintEventAdapter(event: Event) : EntityAssociationEventAdapter<XdSprint>(event, XdSprint) {
    companion object {
        private const val TITLE = "Sprints"
    }

    override fun getEntityPresentation(entity: XdSprint): String? = entity.name

    /**
     * sprintsDisabled reads the flag from each sprint's own board, so every entity is checked
     * separately.
     */
    override fun getMinusEntityPresentation(entity: XdSprint): String =
            when {
                entity.sprintsDisabled() -> Localization.removedFromBoard()
                else -> super.getMinusEntityPresentation(entity)
            }

    override fun getPlusEntityPresentation(entity: XdSprint): String =
            when {
                entity.sprintsDisabled() -> Localization.addedToBoard()
                else -> super.getPlusEntityPresentation(entity)
            }

    private fun XdSprint.sprintsDisabled() = agile.disableSprints

    /**
     * Smart form: "/board" for a removal when sprints are off; otherwise the base adapter's text.
     */
    override fun getMinusEntitySmartPresentation(entity: XdSprint): String =
            when {
                entity.sprintsDisabled() -> "/board"
                else -> super.getMinusEntitySmartPresentation(entity)
            }

    override fun getPlusEntitySmartPresentation(entity: XdSprint): String =
            when {
                entity.sprintsDisabled() -> "*board"
                else -> super.getPlusEntitySmartPresentation(entity)
            }

    override fun getName() = TITLE

    /**
     * Delegates to AgileToSprints with this adapter's event.
     */
    fun getAgilesToSprints(): Iterable<AgileToSprints> = AgileToSprints.getAgilesToSprints(event)
}
