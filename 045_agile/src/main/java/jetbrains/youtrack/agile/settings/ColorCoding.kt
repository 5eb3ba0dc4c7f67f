/*
 * Base for a board's color coding setting, stored under its parent Agile; read and update rights
 * are granted only when that board's entity allows the same operation.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.parent
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity

@RestPublic
abstract class ColorCoding : XdDatabaseEntity(), Secured {
    var agile: Agile? by parent(Agile::colorCoding)

    override fun canUpdate() = agile!!.xdEntity.isAccessible(Operation.UPDATE)
    override fun canAccess() = agile!!.xdEntity.isAccessible(Operation.READ)
}
