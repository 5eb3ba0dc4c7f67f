/*
 * Finds which custom field prototypes a user may pick for agile board columns, issue-based
 * swimlanes and estimation across a set of projects, and which boards already reference a given
 * prototype or project. Each of the three selectors narrows its candidates by type, either in the
 * query or in memory, then passes them to one shared filter. That filter keeps only prototypes
 * attached to the given projects through a project field the user can read. The usage properties
 * return database queries of boards rather than loaded lists.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.customfields.complex.common.BundleFieldType
import jetbrains.charisma.customfields.complex.enumeration.singleEnumFieldType
import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.isEstimationField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.customfields.persistence.getPermittedProjectCustomFields
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import jetbrains.youtrack.agile.persistence.card.XdCardField
import jetbrains.youtrack.agile.persistence.card.XdCardSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdIssueBasedSwimlaneSettings
import jetbrains.youtrack.core.security.Security.CustomFieldsAccess
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import kotlinx.dnq.query.union
import kotlinx.dnq.util.getDBName


/**
 * Type narrowing runs in the database, matching single enum or single state, before the project
 * filter.
 */
fun getAvailableColumnFields(projects: Iterable<XdProject>, currentUser: XdUser): Iterable<XdCustomFieldPrototype> {
    val fields = XdCustomFieldPrototype.query(getTypeFilteringNode(singleEnumFieldType) or
            getTypeFilteringNode(singleStateFieldType))
    return filterFieldsForProjects(fields.asIterable(), projects, currentUser)
}

/**
 * The bundle type check runs in memory after the project filter, so every prototype is loaded
 * first.
 */
fun getAvailableIssueBasedSwimlanesFields(projects: Iterable<XdProject>, currentUser: XdUser): Iterable<XdCustomFieldPrototype> {
    return filterFieldsForProjects(XdCustomFieldPrototype.all().asIterable(), projects, currentUser)
            .filter { it.type is BundleFieldType }
}

/**
 * The estimation check runs in memory before the project filter.
 */
fun getAvailableEstimationFields(projects: Iterable<XdProject>, currentUser: XdUser): Iterable<XdCustomFieldPrototype> {
    val fields = XdCustomFieldPrototype.all().asIterable()
    val estimationFields = fields.filter { it.isEstimationField }
    return filterFieldsForProjects(estimationFields, projects, currentUser)
}

/**
 * Compares the stored column of typeName with the type's name; two such nodes are or-combined
 * above.
 */
private fun getTypeFilteringNode(type: CustomFieldType<*, *>): NodeBase =
        XdAbstractCustomFieldPrototype::typeName.getDBName() eq type.name

/**
 * A prototype survives if any readable project field of any given project uses it. For example, if
 * P backs fields in projects A and B and the user can read only A's, P is kept. The result follows
 * the input order without duplicates, and no projects means an empty result.
 */
private fun filterFieldsForProjects(fields: Iterable<XdCustomFieldPrototype>, projects: Iterable<XdProject>, currentUser: XdUser): Iterable<XdCustomFieldPrototype> {
    val typeIdFilteringNodes = projects.flatMap { it.fields.asIterable() }
    val projectFields = getPermittedProjectCustomFields(currentUser, CustomFieldsAccess.UNSORTED_READ)
    // intersect yields a Set, so a field shared by several projects counts once.
    val filteredTypeIdFilteringNodes = typeIdFilteringNodes.intersect(projectFields.asIterable())
    // Prototypes that are not XdCustomFieldPrototype are dropped here.
    val prototypes = filteredTypeIdFilteringNodes.mapNotNull { it.prototype as? XdCustomFieldPrototype }
    return fields.intersect(prototypes)
}

val XdCustomFieldPrototype.agileStateUsages: XdQuery<XdAgile>
    get() {
        return XdAgile.query(
                XdAgile::statePrototype eq this
        )
    }

/**
 * Unions boards whose attribute-based or issue-based swimlane settings name this prototype;
 * mapDistinct collapses repeated parents.
 */
val XdCustomFieldPrototype.swimlaneSettingsUsages: XdQuery<XdAgile>
    get() {
        val attributeBasedSwimlaneSettingsQuery = XdAttributeBasedSwimlaneSettings.query(
                XdAttributeBasedSwimlaneSettings::field eq this).mapDistinct(XdAttributeBasedSwimlaneSettings::parent)
        val issueBasedSwimlaneSettingsQuery = XdIssueBasedSwimlaneSettings.query(
                XdIssueBasedSwimlaneSettings::field eq this).mapDistinct(XdIssueBasedSwimlaneSettings::parent)
        return attributeBasedSwimlaneSettingsQuery.union(issueBasedSwimlaneSettingsQuery)

    }

val XdCustomFieldPrototype.agileEstimationUsages: XdQuery<XdAgile>
    get() {
        return XdAgile.query(
                XdAgile::timePrototype eq this
        )
    }

val XdCustomFieldPrototype.cardSettingsUsage: XdQuery<XdAgile>
    get() {
        // Walks two parent links: card fields naming this prototype, then their card settings,
        // then the boards owning them.
        return XdCardField.filter {
            it.field eq this@cardSettingsUsage
        }.mapDistinct(XdCardField::parent).mapDistinct(XdCardSettings::parent)
    }

val XdProject.agileUsages: XdQuery<XdAgile>
    get() {
        // Boards whose project list includes this project.
        return XdAgile.query(XdAgile::projects.contains(this))
    }
