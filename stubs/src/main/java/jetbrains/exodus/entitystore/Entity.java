// Stand-in for the entity store library's Entity: an entity with properties, blobs and named links.
package jetbrains.exodus.entitystore;

import java.io.InputStream;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike the library's Entity, this stub declares no getStore, getPropertyNames or getLinkNames.
 */
public interface Entity extends Comparable<Entity> {
    @NotNull EntityId getId();

    @NotNull String getType();

    default @NotNull String toIdString() {
        return getId().toString();
    }

    @Nullable Comparable getProperty(@NotNull String propertyName);

    boolean setProperty(@NotNull String propertyName, @NotNull Comparable value);

    boolean deleteProperty(@NotNull String propertyName);

    @Nullable InputStream getBlob(@NotNull String blobName);

    @Nullable String getBlobString(@NotNull String blobName);

    void setBlob(@NotNull String blobName, @NotNull InputStream blob);

    boolean setBlobString(@NotNull String blobName, @NotNull String blobString);

    boolean deleteBlob(@NotNull String blobName);

    @NotNull List<String> getBlobNames();

    boolean addLink(@NotNull String linkName, @NotNull Entity target);

    @Nullable Entity getLink(@NotNull String linkName);

    boolean setLink(@NotNull String linkName, @Nullable Entity target);

    @NotNull EntityIterable getLinks(@NotNull String linkName);

    boolean deleteLink(@NotNull String linkName, @NotNull Entity target);

    void deleteLinks(@NotNull String linkName);

    boolean delete();

    @Override
    default int compareTo(@NotNull Entity other) {
        return getId().compareTo(other.getId());
    }
}
