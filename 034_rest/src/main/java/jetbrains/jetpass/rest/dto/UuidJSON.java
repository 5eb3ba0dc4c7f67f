/*
 * Holds an id with its alias ids and alias objects; it is the base that SettingsJSON extends and,
 * through it, every settings kind.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.IdItem;

/**
 * Any item with an id, and the base of the REST API's items.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UuidJSON implements IdItem {
  private String id;
  /**
   * aliasIds and aliases are separate properties, each set on its own; nothing keeps the ids in
   * one matching the objects in the other.
   */
  private Iterable<String> aliasIds;
  private Iterable<AliasJSON> aliases;

  @Override
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  @Override
  public Iterable<String> getAliasIds() {
    return aliasIds;
  }

  public void setAliasIds(Iterable<String> aliasIds) {
    this.aliasIds = aliasIds;
  }

  @Override
  public Iterable<AliasJSON> getAliases() {
    return aliases;
  }

  public void setAliases(Iterable<AliasJSON> aliases) {
    this.aliases = aliases;
  }
}
