// Stand-in for the entity store library's IEventsMultiplexer: routes flushed entity changes to listeners by entity type.
package jetbrains.exodus.database;

public interface IEventsMultiplexer {
    void addListener(String entityType, IEntityListener<?> listener);

    void removeListener(String entityType, IEntityListener<?> listener);
}
