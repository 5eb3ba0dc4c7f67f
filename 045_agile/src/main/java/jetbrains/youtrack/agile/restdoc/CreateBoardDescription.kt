/*
 * Returns fixed text documenting the board-creation method, used by CreateBoardDefinition.
 */
package jetbrains.youtrack.agile.restdoc

object CreateBoardDescription : Function0<String> {
    override fun invoke(): String {
        return """Creates a new agile board. Name of the board and associated projects must be provided."""
    }
}
