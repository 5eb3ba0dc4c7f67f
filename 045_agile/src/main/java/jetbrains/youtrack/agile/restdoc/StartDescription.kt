/*
 * Returns fixed documentation text for a sprint's start timestamp.
 */
package jetbrains.youtrack.agile.restdoc

object StartDescription : Function0<String> {
    override fun invoke(): String {
        return "The start date of the sprint as a timestamp."
    }
}
