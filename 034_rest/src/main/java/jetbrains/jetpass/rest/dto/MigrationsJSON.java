/*
 * Pairs the identity inherited from UuidJSON with an applied flag for one migration.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.settings.Migration;

/**
 * A data migration, and whether it has run.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MigrationsJSON extends UuidJSON implements Migration {
  private Boolean applied;

  @Override
  public Boolean isApplied() {
    // Returns the boxed value, so a null passes through and means the flag was never set; no false
    // default is applied.
    return applied;
  }

  public void setApplied(Boolean applied) {
    this.applied = applied;
  }
}
