/*
 * Builds the hub's "fields" query value as a tree: each Partial is a field name with optional
 * child fields. toString writes a field as name(child,child), recursing through join. The nested
 * classes hold fixed leaf fields as constants and build parent fields with their children through
 * factory methods, since the constructor is private.
 */
package jetbrains.jetpass.client.accounts;

import java.util.ArrayList;
import java.util.List;

/**
 * A field of a hub's REST entity, with the fields of its value that are wanted.
 */
public class Partial {
  private final String name;
  private final Partial[] children;

  private Partial(String name, Partial... children) {
    this.name = name;
    this.children = children;
  }

  /**
   * Joins with commas and no spaces, so NAME and TIMESTAMP give "name,timestamp".
   */
  public static String join(Partial... fields) {
    List<String> parts = new ArrayList<>();
    for (Partial field : fields) {
      parts.add(field.toString());
    }
    return String.join(",", parts);
  }

  @Override
  public String toString() {
    // A leaf prints its bare name, and STATUS(IN_PROGRESS, SAVED_DATA(NAME)) prints
    // "status(inProgress,savedData(name))".
    return children.length == 0 ? name : name + "(" + join(children) + ")";
  }

  public static final class Service {
    public static final Partial VERSION = new Partial("version");
  }

  public static final class PublicSettings {
    public static final Partial ID = new Partial("id");
  }

  public static final class BackupSettings {
    public static final Partial BACKUP_FOLDER = new Partial("backupFolder");

    /**
     * Called with no fields, it yields a bare "status" leaf.
     */
    public static Partial STATUS(Partial... fields) {
      return new Partial("status", fields);
    }
  }

  public static final class BackupStatus {
    public static final Partial IN_PROGRESS = new Partial("inProgress");

    public static Partial SAVED_DATA(Partial... fields) {
      return new Partial("savedData", fields);
    }
  }

  public static final class BackupData {
    public static final Partial NAME = new Partial("name");
    public static final Partial TIMESTAMP = new Partial("timestamp");
  }

  public static final class Import {
    public static Partial PHASE(Partial... fields) {
      return new Partial("phase", fields);
    }
  }

  public static final class ImportPhase {
    public static final Partial NAME = new Partial("name");
    public static final Partial PROGRESS = new Partial("progress");
    public static final Partial MESSAGE = new Partial("message");
  }
}
