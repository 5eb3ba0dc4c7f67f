package jetbrains.youtrack.core.persistent;

/** Something shown in place of a stored entity (a row of a board, a value), named by the entity's local id. */
public interface EntityContainer<T> {
  T getWrappedEntity();

  /**
   * The id that OrderedEntityContainers looks up in a sort order.
   */
  long getEntityLocalId();
}
