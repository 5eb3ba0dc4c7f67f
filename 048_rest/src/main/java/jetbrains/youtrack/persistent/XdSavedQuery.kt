/*
 * A named saved search whose getIssues yields every stored issue, with the saved query text set
 * aside.
 */
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdStringProp

/** A search a user saved under a name. */
class XdSavedQuery(entity: Entity) : XdWatchFolder(entity) {
    companion object : XdNaturalEntityType<XdSavedQuery>(TrackerStore)

    var query by xdStringProp()

    override fun getIssues(): Sequence<XdIssue> = XdIssue.all().asSequence()
}
