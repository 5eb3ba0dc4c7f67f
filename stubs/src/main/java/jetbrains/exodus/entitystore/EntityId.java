// Stand-in for the entity store library's EntityId: an entity's type id and local id.
package jetbrains.exodus.entitystore;

public interface EntityId extends Comparable<EntityId> {
    int getTypeId();

    long getLocalId();
}
