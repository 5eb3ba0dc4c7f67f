/*
 * Returns fixed documentation text for the issues on a sprint.
 */
package jetbrains.youtrack.agile.restdoc

object SprintIssuesDescription : Function0<String> {
    override fun invoke(): String {
        return "Issues that are present on this sprint."
    }
}
