package jetbrains.youtrack.agile.templates

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.youtrack.agile.persistence.builder.AgileBoardBuilder
import jetbrains.youtrack.persistent.XdProject

/** A kind of board that a new board can be made as. */
abstract class AgileTemplate {
    /**
     * The name a template is chosen by.
     */
    abstract val name: String

    /** Sets up the board the builder makes as this kind of board. */
    abstract fun apply(builder: AgileBoardBuilder): AgileBoardBuilder

    /** A builder of a board of this kind over the projects, owned by the current user. */
    fun getAgileBuilder(projects: Iterable<XdProject>): AgileBoardBuilder =
            apply(AgileBoardBuilder().withProjects(projects.toList()).withCreator(xdLoggedInUser))
}
