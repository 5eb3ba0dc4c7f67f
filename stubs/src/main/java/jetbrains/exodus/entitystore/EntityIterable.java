// Stand-in for the entity store library's EntityIterable: a re-iterable result of entities.
package jetbrains.exodus.entitystore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface EntityIterable extends Iterable<Entity> {
    long size();

    boolean isEmpty();

    @Nullable Entity getFirst();

    boolean contains(@NotNull Entity entity);

    @NotNull EntityIterable skip(int number);

    @NotNull EntityIterable take(int number);
}
