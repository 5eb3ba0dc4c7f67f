/*
 * Describes one error as a code, a text, its parameters, a form field and optional developer and
 * help details. Values are set through the constructors; only the field can change afterwards.
 */
package com.jetbrains.bundle.hub_client.util.validation;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One validation error as the client sees it: a code, a text, the parameters of the text and the
 * form field it belongs to.
 */
public class ErrorInfo {
  private String error;
  private String description;
  private Map<String, String> parameters;
  private String field;
  private String developerMessage;
  private String helpLink;
  private String helpLinkText;

  /**
   * Empty constructor, which leaves every field null, parameters included.
   */
  public ErrorInfo() {
  }

  public ErrorInfo(@NotNull String error, String description, @Nullable Map<String, String> parameters, @Nullable String field) {
    // The short form sets the developer message to an empty string and leaves both help values
    // null.
    this(error, description, parameters, field, "", null, null);
  }

  public ErrorInfo(@NotNull String error, String description, @Nullable Map<String, String> parameters, @Nullable String field,
                   String developerMessage, @Nullable String helpLink, @Nullable String helpLinkText) {
    this.error = error;
    this.description = description;
    // A null map becomes an empty one, so getParameters never returns null for objects built by
    // these constructors.
    this.parameters = parameters != null ? parameters : Collections.<String, String>emptyMap();
    this.field = field;
    this.developerMessage = developerMessage;
    this.helpLink = helpLink;
    this.helpLinkText = helpLinkText;
  }

  public String getError() {
    return error;
  }

  public String getDescription() {
    return description;
  }

  public Map<String, String> getParameters() {
    return parameters;
  }

  public String getField() {
    return field;
  }

  /**
   * Lets code that collects errors move an error to another field after it was made.
   */
  public void setField(String field) {
    this.field = field;
  }

  public String getDeveloperMessage() {
    return developerMessage;
  }

  public String getHelpLink() {
    return helpLink;
  }

  public String getHelpLinkText() {
    return helpLinkText;
  }
}
