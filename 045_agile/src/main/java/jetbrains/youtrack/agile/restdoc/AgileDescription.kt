/*
 * Returns fixed documentation text describing the agile board a sprint belongs to.
 */
package jetbrains.youtrack.agile.restdoc

object AgileDescription : Function0<String> {
    override fun invoke(): String {
        return "The agile board that the sprint belongs to."
    }
}
