/*
 * Exposes a board's sprint configuration as a REST-visible entity backed by the agile record. The
 * two boolean mode flags are custom delegates whose writes null out the sync field, explicit query
 * or default sprint. The remaining members are plain stored values or links. updateFrom copies all
 * of them from an incoming entity.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.applyLink
import kotlinx.dnq.toXd

@RestPublic
open class SprintsSettings : XdDatabaseEntity() {
    override val xdEntity: XdAgile
        get() = entity.toXd()

    var isExplicit by delegate { IsExplicitDelegate(this) }

    var disableSprints by delegate { DisableSprintsDelegate(this) }

    var sprintSyncField by directed(CustomField::class)

    var explicitQuery by string()

    var defaultSprint by directed(Sprint::class)

    var hideSubtasksOfCards by boolean()
    var cardOnSeveralSprints by boolean()

    /**
     * Flags are applied first, so a query or link sent in the same update is written after the
     * delegates clear it and is kept.
     */
    override fun updateFrom(that: Entity) {
        this.apply(that, SprintsSettings::isExplicit)
        this.apply(that, SprintsSettings::disableSprints)
        this.apply(that, SprintsSettings::explicitQuery)
        this.apply(that, SprintsSettings::hideSubtasksOfCards)
        this.apply(that, SprintsSettings::cardOnSeveralSprints)
        this.applyLink(that, SprintsSettings::sprintSyncField)
        this.applyLink(that, SprintsSettings::defaultSprint)
    }
}
