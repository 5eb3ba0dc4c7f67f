package jetbrains.jetpass.client.accounts;

import com.intellij.hub.auth.oauth2.consumer.TokenHolder;

import java.io.InputStream;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.hub2hub.dto.ImportJSON;

/**
 * The hub's imports of other hubs' databases ("imports"); a refused call throws the matching
 * WebApplicationException.
 */
public class ImportClient extends HubResourceClient {
  public ImportClient(WebTarget rootResource, TokenHolder tokenHolder) {
    super(rootResource, "imports", tokenHolder);
  }

  /**
   * Uploads a backup of the hub at hubUrl; the admin console at adminConsoleUrl asked for it.
   */
  public ImportJSON createImport(String hubUrl, String adminConsoleUrl, InputStream backup, FieldPartial fields) {
    WebTarget imports = target.queryParam("hubUrl", hubUrl).queryParam("adminConsoleUrl", adminConsoleUrl);
    // The backup is streamed as the raw request body.
    return request(withFields(imports, fields))
        .post(Entity.entity(backup, MediaType.APPLICATION_OCTET_STREAM_TYPE), ImportJSON.class);
  }

  /**
   * Null when the hub has no such import.
   */
  public ImportJSON getImport(String id, FieldPartial fields) {
    WebTarget resource = target.path(id);
    try {
      return request(withFields(resource, fields)).get(ImportJSON.class);
    } catch (NotFoundException e) {
      return null;
    }
  }

  /**
   * Reading the answer as a String makes a refused delete throw instead of passing silently.
   */
  public void deleteImport(String id) {
    request(target.path(id)).delete(String.class);
  }
}
