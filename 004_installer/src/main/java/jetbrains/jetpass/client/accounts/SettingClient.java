package jetbrains.jetpass.client.accounts;

import com.intellij.hub.auth.oauth2.consumer.TokenHolder;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.rest.dto.BackupSettingsJSON;
import jetbrains.jetpass.rest.dto.BackupStatusJSON;
import jetbrains.jetpass.rest.dto.SettingsJSON;

/**
 * The hub's settings ("settings"), each by its id: "backup" answers backup settings, the others
 * plain settings.
 */
public class SettingClient extends HubResourceClient {
  public SettingClient(WebTarget rootResource, TokenHolder tokenHolder) {
    super(rootResource, "settings", tokenHolder);
  }

  /**
   * Null when the hub has no such settings.
   */
  public SettingsJSON getSetting(String id, FieldPartial fields) {
    WebTarget resource = target.path(id);
    try {
      // The answer type follows the id, so "backup" is read as BackupSettingsJSON.
      return request(withFields(resource, fields)).get(type(id));
    } catch (NotFoundException e) {
      return null;
    }
  }

  /**
   * The answer is read by the same id-based type as getSetting.
   */
  public SettingsJSON updateSetting(String id, SettingsJSON settings) {
    return request(target.path(id)).post(Entity.entity(settings, MediaType.APPLICATION_JSON_TYPE), type(id));
  }

  /**
   * Starts a backup of the hub's database for the hub version given (or the hub's own).
   */
  public BackupStatusJSON backupData(String targetVersion, FieldPartial fields) {
    WebTarget resource = target.path("backupData");
    // Without a target version no parameter is sent.
    resource = targetVersion != null ? resource.queryParam("targetVersion", targetVersion) : resource;
    // The body is an empty JSON object.
    return request(withFields(resource, fields))
        .post(Entity.json("{}"), BackupStatusJSON.class);
  }

  /**
   * Only the exact id "backup" maps to backup settings.
   */
  private static Class<? extends SettingsJSON> type(String id) {
    return "backup".equals(id) ? BackupSettingsJSON.class : SettingsJSON.class;
  }
}
