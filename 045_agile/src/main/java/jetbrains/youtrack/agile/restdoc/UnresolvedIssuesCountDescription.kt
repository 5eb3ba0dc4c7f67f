/*
 * Returns fixed documentation text for a sprint's unresolved issue count.
 */
package jetbrains.youtrack.agile.restdoc

object UnresolvedIssuesCountDescription : Function0<String> {
    override fun invoke(): String {
        return "Number of unresolved issues on this sprint."
    }
}
