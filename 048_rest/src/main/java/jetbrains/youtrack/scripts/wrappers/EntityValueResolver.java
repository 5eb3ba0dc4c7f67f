package jetbrains.youtrack.scripts.wrappers;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence;

/**
 * A property whose values are entities of {@code entityType} (one or, when {@code multiple}, many), which scripts in
 * the project also name by text through the {@code referenceResolver}.
 */
public abstract class EntityValueResolver {
  protected final IterableWrapperFactory iterableWrapperFactory;
  protected final Entity project;
  protected final String entityType;
  protected final boolean multiple;
  protected final EnumReferenceResolver<?> referenceResolver;

  protected EntityValueResolver(IterableWrapperFactory iterableWrapperFactory, Entity project, String entityType, boolean multiple,
                                EnumReferenceResolver<?> referenceResolver) {
    this.iterableWrapperFactory = iterableWrapperFactory;
    this.project = project;
    this.entityType = entityType;
    this.multiple = multiple;
    this.referenceResolver = referenceResolver;
  }

  protected WorkflowSequence wrapImmutableIterable(Iterable<? extends Entity> values) {
    // Copies the values at once, so later changes to the source do not show in the sequence.
    java.util.List<Entity> list = new java.util.ArrayList<>();
    for (Entity value : values) {
      list.add(value);
    }
    return new WorkflowSequence(list);
  }

  /** What a script set: the changes of a wrapped many-valued property, an entity named by text, else the value itself. */
  protected Object unwrap(Object value) {
    // A wrapper is checked first. It yields only the values added and removed, not the full set.
    if (value instanceof MutableIterableWrapper) {
      return ((MutableIterableWrapper<?>) value).getChanges();
    }
    if (value instanceof String) {
      // Text is resolved to an entity by referenceResolver, and whatever resolve returns is passed
      // on.
      return referenceResolver.resolve((String) value);
    }
    return value;
  }

  /** A plain property of the values, read from each entity by its name in the database. */
  public PropertyValueResolver resolveProperty(String propName) {
    // Makes a new resolver on every call. It only reads, since EntityPropertyResolver never lets a
    // script write.
    return new EntityPropertyResolver(propName);
  }
}
