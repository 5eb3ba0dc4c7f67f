package jetbrains.jetpass.client;

import jetbrains.jetpass.client.accounts.Partial;

/**
 * The fields a hub client asks the hub to answer with, as the "fields" query parameter writes
 * them, e.g. "status(inProgress,savedData(name,timestamp))".
 */
public class FieldPartial {
  private final Partial[] fields;

  public FieldPartial(Partial... fields) {
    this.fields = fields;
  }

  @Override
  public String toString() {
    return Partial.join(fields);
  }
}
