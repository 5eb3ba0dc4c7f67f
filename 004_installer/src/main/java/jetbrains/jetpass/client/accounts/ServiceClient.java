package jetbrains.jetpass.client.accounts;

import com.intellij.hub.auth.oauth2.consumer.TokenHolder;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.rest.dto.ServiceJSON;

/**
 * The hub's services resource ("services"); a refused call throws the matching
 * WebApplicationException.
 */
public class ServiceClient extends HubResourceClient {
  public ServiceClient(WebTarget rootResource, TokenHolder tokenHolder) {
    super(rootResource, "services", tokenHolder);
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
      return request(withFields(service, fields)).get(ServiceJSON.class);
    } catch (NotFoundException e) {
      return null;
    }
  }

  /**
   * The hub answers with the service's id, name and whether it trusts it.
   */
  public ServiceJSON createService(ServiceJSON service) {
    return request(target.queryParam("fields", "id,name,trusted")).post(Entity.entity(service, MediaType.APPLICATION_JSON_TYPE), ServiceJSON.class);
  }

  /**
   * The update is a POST to the service's own path.
   */
  public ServiceJSON updateService(String id, ServiceJSON service) {
    return request(target.path(id)).post(Entity.entity(service, MediaType.APPLICATION_JSON_TYPE), ServiceJSON.class);
  }

  /**
   * Reading the answer as a String makes a refused delete throw.
   */
  public void deleteService(String id) {
    request(target.path(id)).delete(String.class);
  }
}
