/*
 * Serves the "agiles" REST collection: it lists agile boards, creates them, clones them and builds
 * a resource for each board. Creation depends on a "template" value. When a template is named, it
 * configures an AgileBoardBuilder, either from the posted fields or from the current user's
 * related projects. When no template is named, the posted POJO is adapted to the base type and
 * copied into a new entity. Cloning checks guest status first, then read and update access on the
 * specific board.
 */
package jetbrains.youtrack.agile.rest

import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.UriInfo

import jetbrains.charisma.main.findById
import jetbrains.charisma.main.gapStoreProvider
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.defaultSecurityFilter
import jetbrains.gap.resource.get
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.entity.RootSequenceElementResource
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import jetbrains.gap.resource.pojo.sourceClazz
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.AgileCloner
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.builder.AgileAccessSettings
import jetbrains.youtrack.agile.persistence.builder.AgileBoardBuilder
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.templates.AgileTemplates
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.filters.ReadWriteTransactional
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdSavedQuery

import kotlin.reflect.KProperty1

import kotlinx.dnq.toXd

import org.springframework.beans.factory.annotation.Autowired

@RestPublic
@Path("agiles")
class AgileResource : XodusRootEntitySequenceResource<DatabaseEntity>(gapStoreProvider, arrayOf(), AgileTypeMapping, defaultSecurityFilter) {

    /**
     * Request URI info injected by JAX-RS; doCreate reads the "template" value from it.
     */
    @Context
    private lateinit var args: UriInfo

    /**
     * Injected by Spring; cloneBoard uses it to copy a board's persistent entity.
     */
    @Autowired
    lateinit var agileCloner: AgileCloner

    /**
     * Queries every stored entity of the agile entity type and wraps each one through typeMapping;
     * the sequence is lazy, so wrapping happens only as callers iterate.
     */
    override fun getAll(): Sequence<DatabaseEntity> = transientEntityStore.queryEngine
            .queryGetAll(XdAgile.entityType)
            .asSequence()
            .map { typeMapping.wrap(it) }


    /**
     * Collection-level check that rejects guest users with 403; cloneBoard calls it directly
     * before looking up the board.
     */
    override fun assertUpdateAccess() {
        val currentUser = loggedInUser
        if (currentUser.asPersistentClass<UserImpl>().isGuest(currentUser)) {
            throw ForbiddenException(Localization.guestCantUseAgile())
        }
    }

    override fun doCreate(entity: DatabaseEntity): DatabaseEntity {
        val templateId : String? = args["template"]
        // An empty template value counts as absent and sends the request down the generic DTO path
        // below.
        if (!templateId.isNullOrEmpty()) {
            // Template names are matched exactly and the first match wins; an unknown name yields
            // 400.
            val template = AgileTemplates.templates.firstOrNull { it.name == templateId } ?: throw BadRequestException(Localization.noTemplateWithName(templateId ?: ""))
            // A payload that carries a name is built from its own fields; otherwise the template's
            // default builder runs over the user's related projects.
            if (entity.provides(Agile::name)) {
                val agileToCreate = entity as Agile
                // Visibility rights are checked only when the request asks for project-based
                // visibility or names a group; for example, visibleForProjectBased=false with no
                // visibleFor skips the check.
                if ((agileToCreate.provides(Agile::visibleForProjectBased) && agileToCreate.visibleForProjectBased) ||
                    (agileToCreate.provides(Agile::visibleFor) && agileToCreate.visibleFor != null)) {
                    Agile.assertVisibilityAllowed()
                }
                // Each project reference is resolved to its persistent entity; an access setting
                // is null when neither of its two fields was sent.
                var agileBuilder =
                    AgileBoardBuilder().withName(agileToCreate.name!!)
                        .withProjects(agileToCreate.projects.map { it.find().xdEntity })
                        .withCreator(xdLoggedInUser)
                        .withVisibleFor(agileToCreate.getAccessSettings(Agile::visibleForProjectBased, Agile::visibleFor))
                        .withUpdatableBy(agileToCreate.getAccessSettings(Agile::updateableByProjectBased, Agile::updateableBy))
                // The backlog is set only when the field is present; a present null value passes
                // null to withBacklog.
                if (agileToCreate.provides(Agile::backlog)) {
                    agileBuilder = agileBuilder.withBacklog(
                        agileToCreate.backlog?.find()
                            ?.entity
                            ?.toXd<XdSavedQuery>()
                    )
                }
                // The template applies its configuration to the prepared builder before build, and
                // the result is wrapped as an Agile.
                return XodusDatabase.wrap(Agile::class.java, template.apply(agileBuilder).build().entity)
            } else {
                return XodusDatabase.wrap(Agile::class.java, template.getAgileBuilder(getProjectsForNewAgile()).build().entity)
            }
        } else {
            // Adapts the POJO to the base type and rejects it with 400 unless its source class is
            // a subtype; a new entity of that class is then created and filled from the DTO.
            val baseClass = baseType.java
            val fromDTO = (entity as POJO).adapt(baseClass)
            val actualClass = fromDTO.sourceClazz()
            if (!baseClass.isAssignableFrom(actualClass)) {
                throw BadRequestException(Localization.cantCreateEntityOfType(actualClass, baseClass))
            }

            return create(actualClass).apply {
                updateFrom(fromDTO)
            }
        }
    }

    @POST
    @Path("{id}/clone")
    @Produces(MediaType.APPLICATION_JSON)
    fun cloneBoard(@PathParam("id") id: String): Agile {
        // Runs before the lookup, so a guest gets 403 even for an id that does not exist.
        assertUpdateAccess()
        val board = findById(Agile::class, id)
        // Through the safe calls, a missing board or entity gives a null type, which is not
        // "Agile" and leads to 404; this is why the non-null assertion below holds.
        if (board?.entity?.type != "Agile") {
            throw NotFoundException("Agile $id can not be found")
        }
        board!!.assertAccess()
        board.assertUpdateAccess()

        return XodusDatabase.wrap(Agile::class.java, agileCloner.clone(board.xdEntity).entity)
    }

    /**
     * A provided and true project-based flag wins. Otherwise a provided group field gives
     * group-based settings with the resolved group, which may be null. If neither is provided, the
     * result is null. Example: flag false and group G gives group-based settings for G.
     */
    private fun Agile.getAccessSettings(isProjectBased: KProperty1<Agile, Boolean>, group: KProperty1<Agile, UserGroup?>): AgileAccessSettings? {
        return when {
            provides(isProjectBased) && isProjectBased.get(this) -> AgileAccessSettings.createProjectBased()
            provides(group) -> AgileAccessSettings.createGroupBased(group.get(this)?.find()?.xdEntity)
            else -> null
        }
    }

    override fun getElementResource(element: DatabaseEntity): Any {
        return object : RootSequenceElementResource<DatabaseEntity>(element, this), DelegateBasedSubResourceGetter<DatabaseEntity> {
            /**
             * Returns early when the board reports canUpdate; otherwise it falls back to
             * assertCanAccess.
             */
            override fun assertUpdateAccess() {
                if ((element as Agile).canUpdate()) {
                    return
                }
                super.assertCanAccess()
            }

            /**
             * Overridden only to add the ReadWriteTransactional annotation; the body delegates
             * unchanged.
             */
            @ReadWriteTransactional
            override fun getEntity(): Entity {
                return super.getEntity()
            }

            override fun doGetSubResource(path: String): Any {
                return when (path) {
                    "issuesGetter" -> AgileIssuesGetterResource(element as Agile)
                    "backlogIssueTree" -> {
                        val agile = element as Agile
                        val backlog = element.backlog
                        if (backlog != null) {
                            if (!element.flatBacklog) {
                                AgileBacklogTreeResource(element)
                            } else {
                                FlatBacklogResource(agile)
                            }
                        } else {
                            NullBacklogResource()
                        }
                    }

                    "backlogSubscription" -> AgileBacklogSubscriptionResource(element as Agile)
                    else -> super.doGetSubResource(path)
                }
            }
        }
    }

    /**
     * Supplies the projects for a template-built board when the payload has no name.
     */
    private fun getProjectsForNewAgile() = xdLoggedInUser.profile.relatedProjects
}
