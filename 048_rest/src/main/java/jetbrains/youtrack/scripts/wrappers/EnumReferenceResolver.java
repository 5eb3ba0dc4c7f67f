package jetbrains.youtrack.scripts.wrappers;

/** Finds the entity of a type that a script names by text. */
public interface EnumReferenceResolver<T> {
  String getTypeName();

  /**
   * The entity that the text names.
   */
  T resolve(String enumReference);
}
