package jetbrains.jetpass.api.event;

/**
 * An item added to or removed from a field, as it was at the time of the change.
 */
public interface LinkData {
    String getId();

    /**
     * Text from the time of the change, which may differ from the item's current name.
     */
    String getPresentation();
}
