/*
 * Returns fixed documentation text listing the accepted board template names for the template
 * parameter.
 */
package jetbrains.youtrack.agile.restdoc

object BoardTemplateDescription : Function0<String> {
    override fun invoke(): String {
        return "Name of the board template that should be used. Possible values: kanban, scrum, version, custom, personal."
    }
}
