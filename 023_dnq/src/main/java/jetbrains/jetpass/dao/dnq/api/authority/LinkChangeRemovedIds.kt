package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.event.change.IdEntityData
import jetbrains.jetpass.userManagement.persistence.event.change.LinkChangeData

/**
 * Returns collection of removed ids from the given [change].
 *
 * @see LinkChangeData.removed
 * @see IdEntityData.id
 */
internal object LinkChangeRemovedIds : (LinkChangeData) -> Sequence<String> {
    /**
     * Removed entries that are not IdEntityData are silently dropped, so the result may be shorter
     * than removed, or empty.
     */
    override fun invoke(change: LinkChangeData): Sequence<String> =
        change.removed.asSequence().filterIsInstance<IdEntityData>().map { it.id }

}
