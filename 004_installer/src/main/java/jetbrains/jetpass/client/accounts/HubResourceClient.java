package jetbrains.jetpass.client.accounts;

import com.intellij.hub.auth.oauth2.consumer.TokenHolder;

import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import jetbrains.jetpass.client.FieldPartial;

/**
 * A client of one of the hub's REST resources: its calls answer JSON and carry the token holder's
 * authorization, when there is one.
 */
abstract class HubResourceClient {
  final WebTarget target;
  final TokenHolder tokenHolder;

  HubResourceClient(WebTarget rootResource, String path, TokenHolder tokenHolder) {
    this.target = rootResource.path(path);
    this.tokenHolder = tokenHolder;
  }

  /** The resource, limited to the fields given (all when none are). */
  static WebTarget withFields(WebTarget resource, FieldPartial fields) {
    return fields != null ? resource.queryParam("fields", fields.toString()) : resource;
  }

  /**
   * The token holder is asked for a header on every request; without a token holder the call goes
   * without authorization.
   */
  Invocation.Builder request(WebTarget resource) {
    Invocation.Builder builder = resource.request(MediaType.APPLICATION_JSON_TYPE);
    return tokenHolder != null ? builder.header("Authorization", tokenHolder.getAuthorizationHeader()) : builder;
  }
}
