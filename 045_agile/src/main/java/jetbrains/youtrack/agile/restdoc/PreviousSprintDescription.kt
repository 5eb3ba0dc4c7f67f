/*
 * Returns fixed documentation text explaining that a previous sprint's unresolved issues move to a
 * newly created sprint.
 */
package jetbrains.youtrack.agile.restdoc

object PreviousSprintDescription : Function0<String> {
    override fun invoke(): String {
        return "If provided during creation of a new sprint, then all unresolved issues from this sprint will be moved to the newly created sprint."
    }
}
