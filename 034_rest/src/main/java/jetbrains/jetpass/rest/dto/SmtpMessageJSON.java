/*
 * Holds an email subject and text as a plain JSON bean that the SmtpMessage interface reads
 * through its getters; both start null, a null one is dropped from output, and unknown input
 * properties are skipped.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.settings.SmtpMessage;

/**
 * A message to send to users by email.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SmtpMessageJSON implements SmtpMessage {
  private String subject;
  private String text;

  @Override
  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  @Override
  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }
}
