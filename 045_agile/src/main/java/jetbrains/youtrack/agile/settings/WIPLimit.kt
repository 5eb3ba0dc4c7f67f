/*
 * REST-exposed wrapper for a WIP limit stored as XdWipLimit, with a bidirectional column link and
 * nullable min and max bounds. updateFrom applies min and max after the base update, then
 * validates them.
 */
package jetbrains.youtrack.agile.settings

import javax.ws.rs.BadRequestException
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.XdWipLimit
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.gaprest.db.helpers.bidir
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import kotlinx.dnq.toXd

@RestPublic
open class WIPLimit : XdDatabaseEntity() {

    override val xdEntity: XdWipLimit
        get() = entity.toXd()

    var column: AgileColumn? by bidir<AgileColumn>(XdWipLimit::column)

    var min: Int? by wip_limit_integer_nullable()

    var max: Int? by wip_limit_integer_nullable()

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, WIPLimit::min)
        apply(that, WIPLimit::max)
        // The check runs only when both bounds are set. Min 5 with max 3 is rejected, but min 5
        // with max null passes.
        if (min != null && max != null && min!! > max!!) throw BadRequestException(Localization.minWipCannotBeGreaterThanMaxWip())
    }
}
