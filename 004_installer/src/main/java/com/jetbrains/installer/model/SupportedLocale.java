/*
 * Holds one locale code and whether it is a community locale. Jackson writes both out under the
 * names in the constants but never reads them, since both setters are ignored. containsLocale
 * looks a code up in a collection.
 */
package com.jetbrains.installer.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class SupportedLocale {

  public static final String LOCALE_PROPERTY = "locale";
  public static final String IS_COMMUNITY_PROPERTY = "isCommunity";

  private String locale;
  private boolean isCommunity;

  @JsonProperty(LOCALE_PROPERTY)
  public String getLocale() {
    return locale;
  }

  @JsonIgnore
  public void setLocale(String locale) {
    this.locale = locale;
  }

  @JsonProperty(IS_COMMUNITY_PROPERTY)
  public boolean isCommunity() {
    return isCommunity;
  }

  @JsonIgnore
  public void setCommunity(boolean community) {
    isCommunity = community;
  }

  /**
   * Exact, case-sensitive match on the code; an empty collection gives false.
   */
  @JsonIgnore
  public static boolean containsLocale(@NotNull Collection<SupportedLocale> supportedLocales, @NotNull String locale) {
    for (SupportedLocale sl : supportedLocales) {
      if (locale.equals(sl.getLocale())) {
        return true;
      }
    }
    return false;
  }

}
