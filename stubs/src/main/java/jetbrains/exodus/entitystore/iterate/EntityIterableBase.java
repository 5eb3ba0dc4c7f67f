// Stand-in for the entity store library's EntityIterableBase: an entity iterable computed anew on each use.
package jetbrains.exodus.entitystore.iterate;

import java.util.*;
import java.util.function.Supplier;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityIterableBase implements EntityIterable {
    public static final EntityIterableBase EMPTY = new EntityIterableBase(Collections::emptyList);

    private final Supplier<List<Entity>> compute;

    public EntityIterableBase(@NotNull Supplier<List<Entity>> compute) {
        this.compute = compute;
    }

    /** The iterable this one was made from; itself for a plain result. */
    @NotNull
    public EntityIterableBase getSource() {
        return this;
    }

    @NotNull
    public List<Entity> toList() {
        return compute.get();
    }

    /** The ids of the entities, read once. */
    @NotNull
    public Set<EntityId> toSet(@NotNull PersistentStoreTransaction txn) {
        Set<EntityId> ids = new HashSet<>();
        for (Entity e : toList()) ids.add(e.getId());
        return ids;
    }

    @NotNull @Override public Iterator<Entity> iterator() { return toList().iterator(); }
    @Override public long size() { return toList().size(); }
    @Override public boolean isEmpty() { return toList().isEmpty(); }

    @Nullable @Override public Entity getFirst() {
        List<Entity> list = toList();
        return list.isEmpty() ? null : list.get(0);
    }

    @Override public boolean contains(@NotNull Entity entity) {
        for (Entity e : toList()) if (e.getId().equals(entity.getId())) return true;
        return false;
    }

    @NotNull @Override public EntityIterable skip(int number) {
        return new EntityIterableBase(() -> { List<Entity> l = toList(); return l.subList(Math.min(number, l.size()), l.size()); });
    }

    @NotNull @Override public EntityIterable take(int number) {
        return new EntityIterableBase(() -> { List<Entity> l = toList(); return l.subList(0, Math.min(number, l.size())); });
    }
}
