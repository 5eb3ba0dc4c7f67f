/*
 * Returns fixed documentation text for a sprint's goal property.
 */
package jetbrains.youtrack.agile.restdoc

object GoalDescription : Function0<String> {
    override fun invoke(): String {
        return "Goal of the sprint."
    }
}
