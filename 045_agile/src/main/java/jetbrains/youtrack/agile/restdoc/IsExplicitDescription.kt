/*
 * Lambda that returns fixed documentation text explaining the isExplicit switch and its two modes.
 */
package jetbrains.youtrack.agile.restdoc

val IsExplicitDescription: () -> String = {
    "If true, issues should be added to the board manually. If false, issues are shown on the board based on the query and/or value of a field."
}
