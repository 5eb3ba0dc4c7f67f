/*
 * Exposes an agile board as a REST resource by mapping its properties through delegates onto the
 * persistent XdAgile entity and wrapping related records (column settings, sprints, card settings,
 * color coding) as resource objects. Read and update rights come from xdEntity.isAccessible;
 * update and delete checks also refuse while an unfinished user action job exists for the board.
 * updateFrom applies an incoming Agile in a fixed order: favorite and projects first, then, only
 * when no attached project is archived, booleans, links, card settings, name, color coding,
 * visibility, swimlanes, and column and sprint settings. createDraftSwimlane picks a project,
 * makes a draft issue there and turns it into a swimlane.
 */
package jetbrains.youtrack.agile.settings

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.database.EntityOperations
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import jetbrains.charisma.customfields.persistence.satisfyConditions
import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.charisma.persistence.user.DraftsProvider
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.issueFolders.SavedQuery
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.delegate.IterableValueResourceFactory
import jetbrains.gap.resource.components.impl.delegate.SingleValueResource
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.possibleColumnFields
import jetbrains.youtrack.agile.persistence.status
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.color.XdCardColorCoding
import jetbrains.youtrack.agile.persistence.color.XdFieldBasedColorCoding
import jetbrains.youtrack.agile.persistence.color.XdProjectBasedColorCoding
import jetbrains.youtrack.agile.persistence.parser.AgileQueryBuilder
import jetbrains.youtrack.agile.persistence.swimlane.SwimlaneSettingsLogic
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.agile.sprint.liveupdate.Subscription
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.child
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_many
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.db.util.mapLazy
import jetbrains.youtrack.gaprest.db.util.saveChild
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.persistent.XdProject
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.charisma.persistent.loggedInUser
import kotlinx.dnq.toXd
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

@RestPublic
open class Agile : XdDatabaseEntity(), Secured {

    var name: String? by string()

    var orphansAtTheTop: Boolean by boolean()
    var hideOrphansSwimlane: Boolean by boolean()

    var estimationField: CustomField? by directed(CustomField::class).by("timePrototype")

    override val xdEntity: XdAgile
        get() = entity.toXd()

    /**
     * Wraps this board's own entity as ColumnSettings, so column settings read and write fields of
     * the same record rather than a separate child.
     */
    open val columnSettings: ColumnSettings by editableDelegate { XodusDatabase.wrap(ColumnSettings::class.java, entity) }

    @RestInternal
    open val availableColumnFields: Iterable<CustomField> by readOnlyDelegate {
        // Each possible column field is wrapped as a CustomField lazily, as the iterable is
        // consumed.
        xdEntity.possibleColumnFields.mapLazy { XodusDatabase.wrap(CustomField::class.java, it.entity) }
    } resource IterableValueResourceFactory()

    var projects: Collection<Project> by directed_many(Project::class)

    var cardSettings: CardSettings? by child(CardSettings::parent)
    /**
     * Sprints are child entities linked back to this board through Sprint::agile.
     */
    var sprints: Collection<Sprint> by child_many(Sprint::class, Sprint::agile) resource SprintsResource
    /**
     * Null when the board's sprint logic reports no current sprint; otherwise that sprint's entity
     * is wrapped as a Sprint resource.
     */
    open val currentSprint: Sprint? by readOnlyDelegate {
        xdEntity.sprintLogic.currentSprint?.let {
            XodusDatabase.wrap(Sprint::class.java, it.entity)
        }
    } resource SingleValueResourceFactory()

    @RestInternal
    var backlog: SavedQuery? by directed(SavedQuery::class)
    var flatBacklog: Boolean by boolean()

    /**
     * Kept by FavoriteDelegate rather than as a plain field; canUpdateProperty and updateFrom both
     * handle it apart from the other properties.
     */
    var favorite: Boolean by delegate { FavoriteDelegate() }
    var swimlaneSettings: SwimlaneSettings? by nullableDelegate { SwimlaneSettingsDelegate() }

    /**
     * Like columnSettings, this wraps the board's own entity, so sprint settings are fields of the
     * same record.
     */
    open val sprintsSettings: SprintsSettings by editableDelegate { XodusDatabase.wrap(SprintsSettings::class.java, entity) }

    var colorCoding: ColorCoding? by nullableDelegate { ColorCodingDelegate() }

    @RestInternal
    open val extensions: AgileExtensions by readOnlyDelegate(SingleValueResourceFactory()) { AgileExtensions(this) }

    var owner: User? by directed(User::class).by("creator")
    open var visibleFor: UserGroup? by directed(UserGroup::class)
    open var visibleForProjectBased: Boolean by boolean()
    open var updateableBy: UserGroup? by directed(UserGroup::class)
    open var updateableByProjectBased: Boolean by boolean()
    @RestInternal
    open var colorizeCustomFields: Boolean by delegate { ColorizeCustomFieldsDelegate() }

    /**
     * Exposes the result of canUpdate as a readable property.
     */
    open val isUpdatable: Boolean
        get() = canUpdate()

    open val status: AgileStatus by readOnlyDelegate {
        AgileStatus(xdEntity.status)
    } resource SingleValueResourceFactory()

    @get:JsonIgnore
    val currentSubscription: Subscription?
        get() = Sprint.getCurrentAgileSubscription(entity)

    override fun canAccess() = xdEntity.isAccessible(Operation.READ)

    override fun canUpdate() = xdEntity.isAccessible(Operation.UPDATE)

    /**
     * The base access check runs first, so a caller without rights gets that failure before the
     * running-job check.
     */
    override fun assertUpdateAccess() {
        super.assertUpdateAccess()
        assertNoUnfinishedJobs()
    }

    override fun canUpdateProperty(property: KProperty1<*, *>): Boolean {
        // The favorite flag only requires read access
        when (property) {
            Agile::favorite -> return canAccess()
            else -> return super.canUpdateProperty(property)
        }
    }

    override fun assertDeleteAccess() {
        super.assertDeleteAccess()
        assertNoUnfinishedJobs()
    }

    /**
     * Shared by the update and delete assertions: while a user action job on this board is
     * unfinished, both fail with ForbiddenException.
     */
    fun assertNoUnfinishedJobs() {
        if (userActionJobContainer.hasNotFinishedJobForEntity(entity)) {
            throw ForbiddenException(Localization.cantUpdateWithJobs())
        }
    }

    /**
     * Fails with ForbiddenException if the swimlane logic forbids swimlane issues, and with
     * BadRequestException if no offered project allows one. The returned issue is the draft built
     * by DraftsProvider for the logged-in user.
     */
    fun createDraftSwimlane(availableProjectsGetter: () -> Iterable<XdProject>): Issue {
        val swimlaneSettingsLogic = xdEntity.swimlaneSettingsLogic
        if (!swimlaneSettingsLogic.canCreateSwimlaneIssue()) {
            throw ForbiddenException(Localization.cantCreateSwimlane())
        }
        val provider = DraftsProvider(loggedInUser)
        val project = getDraftProject(provider, swimlaneSettingsLogic, availableProjectsGetter)
        val draft = provider.getNewDraft(project.entity).asIssue
        swimlaneSettingsLogic.makeSwimlane(draft.xdEntity)
        // Runs after makeSwimlane, so it works on the draft with the swimlane values already set.
        satisfyConditions(draft.xdEntity)
        return draft
    }

    /**
     * Picks the project for the draft. Example: offered projects A, B, C, of which only B and C
     * allow swimlane issues; if the user's last created issue was in C, C wins; else if the user's
     * folder project is B, B wins; else the first allowed project, B, is used.
     */
    private fun getDraftProject(
            provider: DraftsProvider,
            swimlanesSettingsLogic: SwimlaneSettingsLogic,
            availableProjectsGetter: () -> Iterable<XdProject>
    ): XdProject {
        val draftProjects = availableProjectsGetter().filter {
            swimlanesSettingsLogic.canCreateSwimlaneIssueInProject(it)
        }
        // An empty list here means no offered project allows a swimlane issue.
        if (draftProjects.isEmpty()) {
            throw BadRequestException(Localization.cantCreateInCell())
        }
        val lastIssueProject = provider.lastCreatedIssueProject?.toXd<XdProject>()
        if (lastIssueProject != null && draftProjects.contains(lastIssueProject)) return lastIssueProject
        val folderProject = provider.userFolderProject?.toXd<XdProject>()
        if (folderProject != null && draftProjects.contains(folderProject)) return folderProject
        return draftProjects.first()
    }

    /**
     * The base update runs before the cast, so a non-Agile argument fails with ClassCastException
     * only after that.
     */
    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        that as Agile

        if (!canUpdate()) {
            // Without update access only the favorite flag may be changed
            if (that.provides(Agile::favorite)) {
                apply(that, Agile::favorite)
                return
            }
            throw ForbiddenException("You can't update agile [$name]")
        }

        // Applied before the other changes and for both update paths, so the favorite flag changes
        // even if a later step returns or throws.
        apply(that, Agile::favorite)

        // Each incoming project is resolved to its stored entity and access-checked before the
        // collection is replaced; without new projects, the current ones are checked and any
        // archived one fails the request.
        if (that.provides(Agile::projects)) {
            applyCollection(that, Agile::projects) { that.projects.map { it.find().apply { assertAccess() } } }
        } else {
            checkProjects()
        }

        // Also reached when the newly applied projects include an archived one; every later
        // property is then ignored without an error.
        if (hasArchivedProjects()) return
        for (property in simpleProperties) {
            apply(that, property)
        }

        for (property in simpleLinks) {
            applyLink(that, property)
        }

        // Three cases: incoming settings with an id update the current ones in place; null
        // incoming settings delete the current ones; anything else, including an id while no
        // settings exist yet, is saved as a new child.
        if (that.provides(Agile::cardSettings)) {
            val currentCardSettings = cardSettings
            when {
                that.cardSettings?.provides(CardSettings::id) == true && currentCardSettings != null -> currentCardSettings.updateFrom(that.cardSettings!!)
                that.cardSettings == null -> cardSettings?.xdEntity?.delete()
                else -> that.cardSettings!!.saveChild(this, Agile::cardSettings)
            }
        }

        apply(that, Agile::updateableBy) { that.updateableBy }

        // Renaming the board also renames it in the backlog query filter
        apply(that, Agile::name) {
            // The `!!` on name assumes the board already has a name whenever a backlog query is
            // set.
            if (name != it.name && backlog != null && backlog!!.query != null) {
                val oldQuery = backlog!!.query
                // Example: the backlog query contains the has-board clause built from the old
                // name; that exact clause is replaced with the one built from the new name. If the
                // clause is absent, the query stays unchanged. The lambda's result, the incoming
                // name, becomes the new name.
                val oldBoardFiltering = AgileQueryBuilder().appendHasBoard(name!!, false).toQuery()
                if (oldQuery!!.contains(oldBoardFiltering)) {
                    val newBoardFiltering = AgileQueryBuilder().appendHasBoard(it.name!!, false).toQuery()
                    backlog!!.query = oldQuery.replace(oldBoardFiltering, newBoardFiltering)
                }
            }
            it.name
        }

        if (that.provides(Agile::colorCoding)) {
            // Same color coding type: update in place. Different type, or none on either side:
            // replace with a newly saved child, or with null when the incoming value is null.
            if (colorCoding != null && that.colorCoding != null && colorCoding!!.`$type` == that.colorCoding!!.`$type`)
                colorCoding!!.updateFrom(that.colorCoding!!)
            else
                colorCoding = that.colorCoding?.saveChild(this, Agile::colorCoding)
        }

        if (that.provides(Agile::visibleForProjectBased)) {
            // Only turning project-based visibility on needs the sharing permission; turning it
            // off or leaving it unchanged does not.
            if (that.visibleForProjectBased != visibleForProjectBased && that.visibleForProjectBased) assertVisibilityAllowed()
            apply(that, Agile::visibleForProjectBased)
        }

        if (that.provides(Agile::visibleFor)) {
            val oldGroup = visibleFor
            val newGroup = that.visibleFor
            // Only setting a group with a different id needs the sharing permission; clearing the
            // group or keeping the same one does not.
            if (newGroup != null && (oldGroup == null || oldGroup.id != newGroup.id)) {
                assertVisibilityAllowed()
            }
            apply(that, Agile::visibleFor) { it.visibleFor }
        }

        if (that.provides(Agile::swimlaneSettings)) {
            val newSettings = that.swimlaneSettings
            val currentSettings = swimlaneSettings
            // Null clears the settings. Settings with an id must carry the current settings' id,
            // else BadRequestException. Settings without an id are saved as a new child, and only
            // then is the old entity removed.
            if (newSettings == null) {
                swimlaneSettings = null
            } else if (newSettings.provides(SwimlaneSettings::id)) {
                if (newSettings.id != currentSettings?.id) throw BadRequestException(Localization.cantUpdateFromEntity())
                currentSettings!!.updateFrom(newSettings)
            } else {
                swimlaneSettings = newSettings.saveChild(this, Agile::swimlaneSettings)
                if (currentSettings != null) EntityOperations.remove(currentSettings.entity)
            }
        }

        // Both wrappers sit on this board's own entity, so they are updated in place and never
        // replaced.
        if (that.provides(Agile::columnSettings)) columnSettings.updateFrom(that.columnSettings)
        if (that.provides(Agile::sprintsSettings)) sprintsSettings.updateFrom(that.sprintsSettings)
    }

    override fun assertUpdateAccess(property: KProperty1<*, *>) {
        super.assertUpdateAccess(property)
    }

    override fun assertAccess() {
        super.assertAccess()
    }

    override fun canDelete(): Boolean {
        return super.canDelete()
    }

    companion object {
        /**
         * Boolean flags copied as-is by apply. visibleForProjectBased is left out because it needs
         * a permission check, and favorite because it is applied earlier.
         */
        private val simpleProperties: List<KMutableProperty1<Agile, Boolean>> = listOf(
                Agile::orphansAtTheTop,
                Agile::hideOrphansSwimlane,
                Agile::flatBacklog,
                Agile::updateableByProjectBased,
                Agile::colorizeCustomFields)
        /**
         * Links copied with applyLink; updateableBy and visibleFor are left out because updateFrom
         * applies them separately.
         */
        private val simpleLinks: List<KMutableProperty1<Agile, out DatabaseEntity?>> = listOf(
                Agile::estimationField,
                Agile::backlog,
                Agile::owner)

        /**
         * Used when a board is made visible to a group or project-based; the caller needs
         * SHARE_WATCH_FOLDER.
         */
        fun assertVisibilityAllowed() {
            if (!hasPermission(loggedInUser, Permission.SHARE_WATCH_FOLDER)) {
                throw ForbiddenException(Localization.cantShareAgile())
            }
        }

        /**
         * Picks the wrapper class from the persistent subtype; null gives null, and any other
         * subtype fails with IllegalStateException.
         */
        fun wrapColorCoding(entity: XdCardColorCoding?): ColorCoding? {
            if (entity == null) return null
            if (entity is XdProjectBasedColorCoding) {
                return XodusDatabase.wrap<ProjectBasedColorCoding>(ProjectBasedColorCoding::class.java, entity.entity)
            }
            if (entity is XdFieldBasedColorCoding) {
                return XodusDatabase.wrap<FieldBasedColorCoding>(FieldBasedColorCoding::class.java, entity.entity)
            }
            throw IllegalStateException("No color coding for type ${entity.javaClass}")
        }

        /**
         * Serves color coding as a single-value sub-resource of the board.
         */
        open class ColorCodingResourceFactory : ResourceFactory<Agile, ColorCoding?> {
            override fun getSubResourceForEntity(parent: Agile, property: KMutableProperty1<Agile, ColorCoding?>, meta: MetaData<Agile, ColorCoding?>): Any {
                return object : SingleValueResource<Agile, ColorCoding?>(parent, property, meta) {}
            }
        }
    }

}

/**
 * False for a board with no projects; true as soon as one attached project is archived.
 */
fun Agile.hasArchivedProjects(): Boolean {
  return projects.any { p -> p.archived }
}

/**
 * Throws on the first archived project found, naming it in the message.
 */
fun Agile.checkProjects(){
  projects.forEach {
    if(it.archived)
      throw BadRequestException(Localization.cantHaveArchivedProject(it.name ?: ""))
  }
}
