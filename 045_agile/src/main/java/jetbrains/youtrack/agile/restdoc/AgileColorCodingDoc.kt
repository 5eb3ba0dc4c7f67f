/*
 * Attaches REST documentation text to the card color-coding entities of the agile board and to
 * selected properties of each. The text goes on the base type, on the field-based and
 * project-based variants, and on the per-project color entry.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.ColorCoding
import jetbrains.youtrack.agile.settings.FieldBasedColorCoding
import jetbrains.youtrack.agile.settings.ProjectBasedColorCoding
import jetbrains.youtrack.agile.settings.ProjectColor
import jetbrains.youtrack.gaprest.doc.model.GapDocContainer

internal object AgileColorCodingDoc : GapDocBuilder {
    /**
     * Returns a lambda rather than running it now. The caller supplies the container as receiver,
     * so the entries are added only when that lambda is applied.
     */
    override fun invoke(): GapDocContainer.() -> Unit = {

        entity<ColorCoding> {
            doc { "Describe rules according to which different colors are used for cards on agile board." }
        }

        entity<FieldBasedColorCoding> {
            doc { "Allows to set card's color based on a value of some custom field." }
            // Property references are checked by the compiler, so renaming a documented property
            // fails the build here instead of leaving a stale entry.
            property(FieldBasedColorCoding::prototype) { doc { "Sets card color based on this custom field." } }
        }

        entity<ProjectBasedColorCoding> {
            doc { "Allows to set card's color based on it's project" }
            property(ProjectBasedColorCoding::projectColors) { doc { "Collection of per-project color settings" } }
        }

        entity<ProjectColor> {
            doc { "Represent color setting for one project on the board." }
            property(ProjectColor::project) { doc { "A project, to which color this setting describes." } }
            property(ProjectColor::color) { doc { "A color, that issues of this project will have on the board." } }
        }

    }
}
