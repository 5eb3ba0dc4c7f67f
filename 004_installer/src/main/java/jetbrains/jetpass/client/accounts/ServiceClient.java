package jetbrains.jetpass.client.accounts;

import com.intellij.hub.auth.oauth2.consumer.TokenHolder;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.rest.dto.ServiceJSON;

/**
 * The hub's services resource ("services"); a refused call throws the matching
 * WebApplicationException.
 */
public class ServiceClient {
  private final WebTarget target;
  private final TokenHolder tokenHolder;

  public ServiceClient(WebTarget rootResource, TokenHolder tokenHolder) {
    this.target = rootResource.path("services");
    this.tokenHolder = tokenHolder;
  }

  public TokenHolder getTokenHolder() {
    return tokenHolder;
  }

  /**
   * Null when the hub has no such service; fields, when given, limits the answer.
   */
  public ServiceJSON getService(String id, FieldPartial fields) {
    WebTarget service = target.path(id);
    try {
      return request(fields != null ? service.queryParam("fields", fields.toString()) : service).get(ServiceJSON.class);
    } catch (NotFoundException e) {
      return null;
    }
  }

  public ServiceJSON createService(ServiceJSON service) {
    return request(target).post(Entity.entity(service, MediaType.APPLICATION_JSON_TYPE), ServiceJSON.class);
  }

  public ServiceJSON updateService(String id, ServiceJSON service) {
    return request(target.path(id)).post(Entity.entity(service, MediaType.APPLICATION_JSON_TYPE), ServiceJSON.class);
  }

  public void deleteService(String id) {
    request(target.path(id)).delete(String.class);
  }

  private Invocation.Builder request(WebTarget resource) {
    Invocation.Builder builder = resource.request(MediaType.APPLICATION_JSON_TYPE);
    return tokenHolder != null ? builder.header("Authorization", tokenHolder.getAuthorizationHeader()) : builder;
  }
}
