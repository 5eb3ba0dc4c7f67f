/*
 * Jackson data holder that adds the password check's request and response settings to the shared
 * outside-system module fields, under the same rules for unknown and null properties.
 */
package jetbrains.jetpass.auth.module.rest.client.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.auth.module.rest.client.api.ExternalPasswordAuthModule;

/**
 * An auth module that checks a password by a request to the outside system.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExternalpasswordauthmoduleJSON extends ExternalauthmoduleJSON implements ExternalPasswordAuthModule {
  /**
   * Held as a plain string; nothing here fills in the template or follows the path below, and each
   * stays out of the JSON while null.
   */
  private String requestTemplate;
  private String responseAuthIdPath;

  @Override
  public String getRequestTemplate() {
    return requestTemplate;
  }

  public void setRequestTemplate(String requestTemplate) {
    this.requestTemplate = requestTemplate;
  }

  @Override
  public String getResponseAuthIdPath() {
    return responseAuthIdPath;
  }

  public void setResponseAuthIdPath(String responseAuthIdPath) {
    this.responseAuthIdPath = responseAuthIdPath;
  }
}
