/*
 * Maps a locale between JSON and the Locale interface. Name, language, region and label pass
 * through as given and may each be null; only the community flag gets a default.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.settings.Locale;

/**
 * A language (and region) the hub speaks.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LocaleJSON implements Locale {
  private String name;
  private String language;
  private String region;
  private String label;
  @JsonProperty
  private Boolean community;

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  @Override
  public String getRegion() {
    return region;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  @Override
  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  @Override
  @JsonIgnore
  public boolean isCommunity() {
    // Null reads as false, so a locale sent without the flag is treated as not community.
    return Boolean.TRUE.equals(community);
  }

  public void setCommunity(Boolean community) {
    this.community = community;
  }
}
