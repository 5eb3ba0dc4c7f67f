/*
 * Lambda that returns fixed documentation text about hiding subtasks of cards, with the string
 * spread over several lines.
 */
package jetbrains.youtrack.agile.restdoc

val HideSubtasksOfCardsDescription: () -> String = {
    "If true, subtasks of the cards, that are present on the board, will be hidden if they match board query. This setting applies only if <code>isExplicit == false</code>."
}
