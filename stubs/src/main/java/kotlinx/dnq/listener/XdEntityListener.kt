// Stand-in for the entity store library's XdEntityListener: typed entity events (see IEntityListener).
package kotlinx.dnq.listener

import kotlinx.dnq.XdEntity

interface XdEntityListener<in T : XdEntity> {
    fun addedSyncBeforeConstraints(added: T) {}
    fun addedSync(added: T) {}
    fun addedAsync(added: T) {}
    fun updatedSyncBeforeConstraints(old: T, current: T) {}
    fun updatedSync(old: T, current: T) {}
    fun updatedAsync(old: T, current: T) {}
    fun removedSyncBeforeConstraints(removed: T) {}
    fun removedSync(removed: T) {}
    fun removedAsync(removed: T) {}
}
