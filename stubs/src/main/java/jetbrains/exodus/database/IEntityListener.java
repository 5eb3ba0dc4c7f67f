// Stand-in for the entity store library's IEntityListener: entity events of one type from the events multiplexer.
// The *SyncBeforeConstraints calls come before a flush's constraints are checked, *Sync after the save,
// *Async after the sync ones.
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;

public interface IEntityListener<T extends Entity> {
    default void addedSyncBeforeConstraints(T added) {}
    default void addedSync(T added) {}
    default void addedAsync(T added) {}
    default void updatedSyncBeforeConstraints(T old, T current) {}
    default void updatedSync(T old, T current) {}
    default void updatedAsync(T old, T current) {}
    default void removedSyncBeforeConstraints(T removed) {}
    default void removedSync(T removed) {}
    default void removedAsync(T removed) {}
}
