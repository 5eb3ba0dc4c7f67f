/*
 * Looks up events by exact targetId match on the given UUID, using the same query shape as the
 * detail UUID lookup.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName

/**
 * Returns events whose target is the user with [userUUID].
 */
internal object RemovedDetailsEventsQuery : (String) -> Sequence<XdEvent> {
    /**
     * Only the targetId equality filters, so every event stored with that target is returned, or
     * none.
     */
    override fun invoke(userUUID: String): Sequence<XdEvent> =
        XdEvent
            .query(eq(XdEvent::targetId.getDBName(XdEvent::class), userUUID))
            .asSequence()

}
