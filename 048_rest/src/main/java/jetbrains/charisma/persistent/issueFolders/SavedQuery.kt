package jetbrains.charisma.persistent.issueFolders

import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.persistent.XdSavedQuery
import kotlinx.dnq.toXd

/** A saved search as the gap REST API shows it. */
open class SavedQuery : XdDatabaseEntity() {
    var name: String? by string()
    var query: String? by string()

    /**
     * The stored saved search is wrapped anew at every read.
     */
    override val xdEntity: XdSavedQuery get() = entity.toXd()
}
