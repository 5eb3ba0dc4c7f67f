/*
 * One backup that was made, by name and Calendar timestamp, as a Jackson bean implementing
 * BackupSettings.Data. Null fields are left out of output, and unknown input properties are
 * ignored.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.Calendar;
import jetbrains.jetpass.api.settings.BackupSettings;

/**
 * A backup made.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackupDataJSON implements BackupSettings.Data {
  private String name;
  private Calendar timestamp;

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public Calendar getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Calendar timestamp) {
    this.timestamp = timestamp;
  }
}
