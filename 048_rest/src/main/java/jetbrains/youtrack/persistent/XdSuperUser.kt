package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import kotlinx.dnq.XdNaturalEntityType

/** The tracker's system user: it acts for the tracker itself; the access checks that name it (a board's) let it through. */
class XdSuperUser(entity: Entity) : XdUser(entity) {
    companion object : XdNaturalEntityType<XdSuperUser>(TrackerStore)
}
