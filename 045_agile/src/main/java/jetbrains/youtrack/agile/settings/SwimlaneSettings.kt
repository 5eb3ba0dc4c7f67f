package jetbrains.youtrack.agile.settings

import jetbrains.charisma.keyword.FilterField
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.parent
import jetbrains.youtrack.agile.persistence.swimlane.XdSwimlaneSettings
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity

/** The swimlanes of a board as the REST API shows them; access is the board's. */
@RestPublic
abstract class SwimlaneSettings : XdDatabaseEntity(), Secured {
    abstract override val xdEntity: XdSwimlaneSettings

    var parent: Agile? by parent(Agile::swimlaneSettings)
    var enabled: Boolean by boolean()

    /** The field whose values (or issues) make the swimlanes. */
    abstract var field: FilterField

    /**
     * Reading and changing the swimlanes need the matching rights on the board that owns them.
     */
    override fun canAccess() = xdEntity.parent.isAccessible(Operation.READ)

    override fun canUpdate() = xdEntity.parent.isAccessible(Operation.UPDATE)

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // Of this class's own properties only the enabled flag is copied here; the field is not.
        apply(that, SwimlaneSettings::enabled)
    }
}
