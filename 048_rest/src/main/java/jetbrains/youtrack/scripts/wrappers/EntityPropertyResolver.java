/*
 * A script's view of one plain entity property, looked up by name on each call. It reads the
 * current and previous value and whether the transient entity has changes to the property. As a
 * non-link it reports no added or removed links, has no nested properties and refuses every write.
 */
package jetbrains.youtrack.scripts.wrappers;

import java.util.Collections;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence;

/** A plain property of an entity, by its name in the database. */
class EntityPropertyResolver implements PropertyValueResolver {
  private final String name;

  EntityPropertyResolver(String name) {
    this.name = name;
  }

  public String getPropertyName() {
    return name;
  }

  public Object get(Entity entity) {
    return entity.getProperty(name);
  }

  public boolean has(Entity entity) {
    // A property counts as present only when a non-null value is stored.
    return entity.getProperty(name) != null;
  }

  public WorkflowSequence getAddedLinks(TransientEntity entity) {
    return new WorkflowSequence(Collections.emptyList());
  }

  public WorkflowSequence getRemovedLinks(TransientEntity entity) {
    return new WorkflowSequence(Collections.emptyList());
  }

  public Object getOldValue(TransientEntity entity) {
    return entity.getPropertyOldValue(name);
  }

  public boolean isChanged(TransientEntity entity) {
    return entity.hasChanges(name);
  }

  /**
   * Reading is allowed for every entity and user and writing never is, which matches set.
   */
  public boolean isAccessible(Entity entity, Entity user, boolean write) {
    return !write;
  }

  public void set(Entity source, Object value) {
    throw new UnsupportedOperationException("The property " + name + " cannot be changed by a script");
  }

  public PropertyValueResolver resolveProperty(String propName) {
    return null;
  }
}
