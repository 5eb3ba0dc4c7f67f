/*
 * Turns an event's added and removed sprint links into one AgileToSprints per affected agile. Each
 * holds the agile name and display strings for its added and removed sprints, all computed once at
 * construction.
 */
package jetbrains.youtrack.agile.sprint.notifications

import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.events.Event
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery

/**
 * Represents data about sprints added to/removed from specified in [agile] field.
 */
class AgileToSprints private constructor(
    agile: XdAgile,
    added: Iterable<XdSprint>,
    removed: Iterable<XdSprint>
) {

    /**
     * Name of the Agile where changes were made
     */
    val agile: String = agile.name

    /**
     * List of the names of sprints added to corresponding [agile]
     */
    val addedSprints: Iterable<String>

    /**
     * List of the names of sprints removed from corresponding [agile]
     */
    val removedSprints: Iterable<String>

    /**
     * If the agile has sprints disabled, each sprint is shown as the localized added-to-board or
     * removed-from-board text instead of its name, so a list can repeat the same string.
     */
    init {
        val isSprintDisabled = agile.disableSprints
        addedSprints = added.map { if (isSprintDisabled) Localization.addedToBoard() else it.name }
        removedSprints = removed.map { if (isSprintDisabled) Localization.removedFromBoard() else it.name }
    }

    companion object {
        fun getAgilesToSprints(e: Event): Iterable<AgileToSprints> {
            val addedSprints = e.addedLinks.asQuery(XdSprint).asIterable().getAgilesToSprints()
            val removedSprints = e.removedLinks.asQuery(XdSprint).asIterable().getAgilesToSprints()

            val result = arrayListOf<AgileToSprints>()
            // Agiles with removals come first, paired with any additions on the same agile. The
            // second loop adds agiles that only gained sprints and skips those already covered, so
            // each agile appears once. For example, removed {A:[s1]} and added {A:[s2], B:[s3]}
            // give A(+s2, -s1), then B(+s3).
            removedSprints.forEach { (agile, removed) ->
                result += AgileToSprints(agile, addedSprints.getOrDefault(agile, emptySet()), removed)
            }
            addedSprints.forEach { (agile, added) ->
                if (!removedSprints.containsKey(agile)) {
                    result += AgileToSprints(agile, added, emptySet())
                }
            }

            return result
        }

        /**
         * Groups sprints by their owning agile, and the per-agile hash set drops duplicate
         * sprints.
         */
        private fun Iterable<XdSprint>.getAgilesToSprints(): Map<XdAgile, Set<XdSprint>> {
            val result = hashMapOf<XdAgile, HashSet<XdSprint>>()
            forEach { sprint ->
                result.getOrPut(sprint.agile) { hashSetOf() }.add(sprint)
            }
            return result
        }
    }
}
