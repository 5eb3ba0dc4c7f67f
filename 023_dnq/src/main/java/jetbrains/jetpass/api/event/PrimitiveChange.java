package jetbrains.jetpass.api.event;

/**
 * A change of a plain value, given as text before and after.
 */
public interface PrimitiveChange extends Change {
    /**
     * Both values are text, whatever the field's type.
     */
    String getOldValue();

    String getNewValue();
}
