/*
 * Finds stored events whose targetId equals a given detail UUID and returns the query result as a
 * sequence.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName

/**
 * Returns events whose target is [detailUUID].
 */
internal object DetailUuidEventsQuery : (String) -> Sequence<XdEvent> {
    /**
     * Exact equality on the targetId database name; a UUID that no event targets gives an empty
     * sequence.
     */
    override fun invoke(detailUUID: String): Sequence<XdEvent> =
        XdEvent
            .query(eq(XdEvent::targetId.getDBName(XdEvent::class), detailUUID))
            .asSequence()

}
