package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.findProjectField
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.parent
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.addIssue
import jetbrains.youtrack.agile.persistence.getReportedIssues
import jetbrains.youtrack.agile.persistence.removeIssue
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.settings.sprintListenerContainer
import jetbrains.youtrack.agile.sprint.liveupdate.Subscription
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.helpers.directed_many
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty

/** A sprint of a board as the REST API shows it. */
@RestPublic
open class Sprint : XdDatabaseEntity(), Secured {
    override val xdEntity: XdSprint get() = entity.toXd()

    var agile: Agile? by parent(Agile::sprints)
    /**
     * Stored under the property versionName, not name.
     */
    var name: String? by string().by("versionName")
    var goal: String? by string()
    var start: Long? by nullableDelegate<Long> { null }
    var finish: Long? by nullableDelegate<Long> { null }
    var archived: Boolean by boolean()

    /** Whether new issues of the board go to this sprint. */
    open var isDefault: Boolean by delegate { DefaultSprintDelegate() }

    var issues: Collection<Issue> by directed_many(Issue::class).by("_issues")

    /**
     * Counts every issue reported in the sprint that has no resolution, whatever the request's
     * query.
     */
    open val unresolvedIssuesCount: Int
        get() = xdEntity.getReportedIssues().query(XdIssue::resolved eq null).size()

    /** The sprint's issues laid out on the board (columns, swimlanes, cells), narrowed by the request's query. */
    open val board: Board by readOnlyDelegate { Board(this).apply { loadCells(); loadIssues() } }

    /** Given when a sprint is created: the sprint whose unresolved issues move to the new one. */
    var previousSprint: Sprint? by nullableDelegate<Sprint> { null }

    override fun canAccess() = xdEntity.isAccessible(Operation.READ)

    override fun canUpdate() = xdEntity.isAccessible(Operation.UPDATE)

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        // Throws when [that] is not a sprint.
        that as Sprint
        // Keeps the name from before the update so the field values still named after it can be
        // found.
        val oldName = name
        apply(that, Sprint::name)
        // on a board whose sprints follow a field, the field's values named like the sprint follow its name
        if (oldName != null && name != oldName) getFieldsForName(oldName).asSequence().forEach { it.name = name!! }
        apply(that, Sprint::goal)
        apply(that, Sprint::archived)
        // A request that gives only one end keeps the stored other end, so the interval is always
        // set as a pair.
        if (that.provides(Sprint::start) || that.provides(Sprint::finish)) {
            xdEntity.setInterval(if (that.provides(Sprint::start)) that.start else start,
                    if (that.provides(Sprint::finish)) that.finish else finish)
        }
        apply(that, Sprint::isDefault)
        // The given list replaces the sprint's issues. Issues missing from it are removed first,
        // then every given issue is added, including those already in the sprint.
        if (that.provides(Sprint::issues)) {
            val sprint = xdEntity
            val newIssues = that.issues.map { it.find().xdEntity }
            // Copied to a list before removing so the query being walked does not change.
            sprint.issues.asSequence().filter { it !in newIssues }.toList().forEach { sprint.removeIssue(it) }
            newIssues.forEach { sprint.addIssue(it) }
        }
    }

    fun removeSprint() {
        xdEntity.delete()
    }

    /** The values of the field named like the sprint, in the bundles of the board's projects. */
    fun getFieldsForName(name: String): XdQuery<XdField> {
        // With no sync field there are no values to rename.
        val field = xdEntity.agile.sprintSyncField ?: return emptyList<XdField>().asQuery(XdField)
        // Bundles are distinct, so a bundle shared by several projects is searched once. Bundles
        // without the name add nothing.
        return getBundles(field).mapNotNull { it.findValue(name) }.asQuery(XdField)
    }

    /** The project fields of the sync field that show the name when they have no value. */
    fun getProjectFieldsWithNullValueForName(name: String): Iterable<XdProjectCustomField> {
        val field = xdEntity.agile.sprintSyncField ?: return emptyList()
        // The empty-field text must match the name exactly, case included.
        return projectFields(field).filter { it.emptyFieldText == name }
    }

    /** The bundles of the field in the board's projects that the user may change. */
    fun getEditableBundles(field: XdCustomFieldPrototype): Iterable<XdBundle<*>> =
            getBundles(field).filter { it.isAccessible(Operation.UPDATE) }

    private fun projectFields(field: XdCustomFieldPrototype): List<XdProjectCustomField> =
            xdEntity.agile.projects.asSequence().mapNotNull { it.findProjectField(field) }.toList()

    /**
     * Only bundle-typed project fields have bundles; other kinds of field are skipped.
     */
    private fun getBundles(field: XdCustomFieldPrototype): List<XdBundle<*>> =
            projectFields(field).mapNotNull { (it as? XdBundleProjectCustomField)?.bundle }.distinct()

    /** Whether the sprint is its board's default one: set, it becomes so; unset, the board has none. */
    private class DefaultSprintDelegate : PropertyDelegate<Sprint, Boolean>() {
        // True only when the board's default sprint is this very sprint.
        override fun getValue(thisRef: Sprint, property: KProperty<*>) = thisRef.xdEntity.agile.defaultSprint == thisRef.xdEntity

        override fun setValue(thisRef: Sprint, property: KProperty<*>, value: Boolean) {
            val agile = thisRef.xdEntity.agile
            // Unsetting the flag on a sprint that is not the default leaves the board's default as
            // it is.
            if (value) agile.defaultSprint = thisRef.xdEntity else if (agile.defaultSprint == thisRef.xdEntity) agile.defaultSprint = null
        }
    }

    companion object {
        /** The live-update subscription of the request to the board's current sprint, if any. */
        fun getCurrentAgileSubscription(agile: Entity): Subscription? = sprintListenerContainer.getCurrentSubscription(agile)
    }
}
