/*
 * Picks the version custom field that a version-based agile board uses as its sprint field and
 * passes it to the board builder. The candidates are the single- and multi-version field
 * prototypes that are usable in every project of the board. The predefined fix-versions prototype
 * wins if it is among them. Otherwise the first candidate is used, and if there is none a
 * localized bad-request error is thrown.
 */
package jetbrains.youtrack.agile.templates

import jetbrains.charisma.customfields.complex.version.multiVersionFieldType
import jetbrains.charisma.customfields.complex.version.singleVersionFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.prototypes
import jetbrains.charisma.customfields.predefined.issueFixVersions
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl
import jetbrains.youtrack.agile.persistence.builder.AgileBoardBuilder
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.plus

object VersionBasedAgileTemplate : PreconfiguredAgileTemplate() {
    override val name: String = "version"

    override fun apply(builder: AgileBoardBuilder) =
        builder.withSprintField(getVersionField(builder.projects))

    fun getVersionField(projects: Iterable<XdProject>): XdCustomFieldPrototype {
        val allVersions = CustomFieldPrototypeImpl.filterFieldsAccessibleInAllProjects(
            (multiVersionFieldType.prototypes + singleVersionFieldType.prototypes).entityIterable,
            projects.map { it.entity })
            .asQuery(XdCustomFieldPrototype)

        // The chain falls through when the predefined prototype is absent or not shared by all
        // projects, so a board is never left without a sprint field.
        return issueFixVersions.xdPrototypeNullable?.takeIf { it in allVersions }
            ?: allVersions.firstOrNull()
            ?: throw LocalizedBadRequestException("VersionBasedAgileTemplate.no_version_field")
    }
}
