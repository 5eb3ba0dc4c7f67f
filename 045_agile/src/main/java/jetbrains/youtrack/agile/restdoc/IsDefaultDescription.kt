/*
 * Lambda that returns fixed documentation text for a sprint's isDefault flag.
 */
package jetbrains.youtrack.agile.restdoc

val IsDefaultDescription: () -> String = {
    "If true, then new issues that match a column on this board are automatically added to this sprint."
}
