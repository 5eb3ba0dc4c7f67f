/*
 * Returns fixed documentation text for a sprint's name property.
 */
package jetbrains.youtrack.agile.restdoc

object NameDescription : Function0<String> {
    override fun invoke(): String {
        return "Name of the sprint."
    }
}
