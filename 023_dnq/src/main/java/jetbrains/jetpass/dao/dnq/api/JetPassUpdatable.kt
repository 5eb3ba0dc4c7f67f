package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.IdItem
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.toList

/**
 * Turns items of the API into entities: makes a new entity for an item and copies an item's
 * fields onto an entity.
 */
interface JetPassUpdatable<I : IdItem, XD : XdEntity> {
    fun resolveOrNull(item: I): XD?

    fun createEntity(item: I): XD

    fun updateEntity(xd: XD, item: I)
}

/**
 * Makes the link hold exactly the given items: an item that resolves to a linked entity updates
 * it, any other item becomes a new entity, and linked entities no item names are removed from
 * the link. A null list leaves the link as it is.
 */
fun <I : IdItem, XD : XdEntity> XdMutableQuery<XD>.merge(updater: JetPassUpdatable<I, XD>, items: Iterable<I>?) {
    // Null leaves the link alone, while an empty list unlinks every entity.
    if (items == null) return
    val kept = HashSet<XD>()
    for (item in items) {
        val existing = updater.resolveOrNull(item)
        val xd = existing ?: updater.createEntity(item)
        // New entities are updated as well, so createEntity needs to set only what making the
        // entity requires.
        updater.updateEntity(xd, item)
        kept += xd
    }
    // toList takes a copy first, so removing from the link does not disturb the loop.
    for (xd in toList()) {
        if (xd !in kept) remove(xd)
    }
    // Every kept entity is added, which is how newly made entities join the link.
    for (xd in kept) {
        add(xd)
    }
}
