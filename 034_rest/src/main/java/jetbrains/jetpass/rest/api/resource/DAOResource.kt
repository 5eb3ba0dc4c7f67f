/*
 * Exposes a DAO as a JAX-RS resource. The root GET pages through every item as JSON, and
 * /queryAssist offers query help when the DAO supports it. The /{id} and /byname/{name} routes
 * return a subresource that holds a lookup lambda, not an entity. That lambda runs only when a
 * subresource handler executes, so an unknown key becomes a 404 at that point. Link subresources
 * nested inside let clients list, read, add, update and delete an entity's children. All of these
 * share the Spring beans and an ObjectMapper taken from the injected Providers.
 */
package jetbrains.jetpass.rest.api.resource

import com.fasterxml.jackson.databind.ObjectMapper

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriInfo
import javax.ws.rs.ext.Providers

import jetbrains.gap.filter.query.FilterQuery
import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.dao.api.DAO
import jetbrains.jetpass.dao.api.NamedDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.query.QueryAssistProvider
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.metadata.LinkSubresourceMetaData
import jetbrains.jetpass.rest.api.metadata.RootResourceMetaData
import jetbrains.jetpass.rest.api.metadata.collectMetaData
import jetbrains.jetpass.rest.api.metadata.getPathAnnotation
import jetbrains.jetpass.rest.api.serialization.bean.QueryAssist
import jetbrains.jetpass.rest.api.serialization.impl.asJSON
import jetbrains.jetpass.rest.dto.QueryAssistJSON
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.asHubSequence
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.RequestFieldQuery
import org.jetbrains.mazine.infer.type.parameter.inferTypeParameterClass

/**
 * The suppression covers the upper-case UNSUPPORTED function declared in the companion object.
 */
@Suppress("FunctionName")
abstract class DAOResource<I: IdItem, J: I, D: DAO<I>> {

    val api: JetPassDAOContainer by SpringUtils.bean()
    val jetPass: JetPassMainApp by SpringUtils.bean()

    abstract val dao: D

    open val type: Class<I> = inferTypeParameterClass(DAOResource::class.java, "I", this::class.java)
    open val typeName: String get() = type.simpleName
    open val itemsPropertyName: String by lazy { this::class.java.getPathAnnotation().value.removePrefix("/").removeSuffix("/") }

    open val jsonType: Class<J> = inferTypeParameterClass(DAOResource::class.java, "J", this::class.java)

    @Context
    lateinit var providers: Providers

    /**
     * Lazy because providers is a lateinit field injected after construction; reading this before
     * injection throws UninitializedPropertyAccessException.
     */
    val objectMapper: ObjectMapper by lazy { providers.getContextResolver(ObjectMapper::class.java, MediaType.valueOf("application/json;charset=UTF-8")).getContext(Any::class.java) }

    open val metaData: RootResourceMetaData get() = collectMetaData()

    @Path("/{id}")
    @Suppress("unused")
    fun byID(@PathParam("id") id: String): DAOEntitySubresource = createEntitySubResource(id) {
        dao.get(id)
        ?: throw NotFoundException("${typeName} with id=\"${id}\" was not found")
    }

    @Path("/byname/{name}")
    @Suppress("unused")
    fun byName(@PathParam("name") name: String): DAOEntitySubresource {
        return createEntitySubResource(name) {
            // A DAO that does not implement NamedDAO answers every by-name request with 404
            // instead of failing the cast.
            val namedDAO = dao as? NamedDAO<I>
            ?: throw NotFoundException( "Find ${typeName} by name is not supported")
            namedDAO.getFirstByName(name)
            ?: throw NotFoundException( "${typeName} with name=\"${name}\" was not found")
        }
    }

    /**
     * The key is ignored here, but overriding subclasses receive it alongside the deferred
     * resolver.
     */
    open fun createEntitySubResource(key: String, resolve: () -> I): DAOEntitySubresource =
        DAOEntitySubresource(resolve)

    @GET
    @Produces("application/json;charset=UTF-8")
    open fun getAll(@Context request: HttpServletRequest, @Context info: UriInfo): Response {
        // The field query is built from the request, with jetPass.defaultTop passed as the
        // fallback value.
        val query = RequestFieldQuery(request, jetPass.defaultTop)
        val resourceURI = info.absolutePath

        return Response.ok(dao.getAll(request).asJSONPage<I, J>(itemsPropertyName, resourceURI, query)).build()
    }

    /**
     * The default returns every item; subclasses may override this extension to narrow the
     * sequence using the request.
     */
    open fun D.getAll(request: HttpServletRequest): Sequence<I> = allItems

    @GET
    @Path("/queryAssist")
    @Produces("application/json;charset=UTF-8")
    open fun queryAssist(
        @QueryParam("query") query: String?, @QueryParam("caret") caret: Int?,
        @Context request: HttpServletRequest
    ): QueryAssistJSON {
        // A DAO that does not implement QueryAssistProvider makes this endpoint answer 501 Not
        // Implemented.
        val provider = dao as? QueryAssistProvider
        if (provider != null) {

            val safeQuery = query ?: ""
            // With no caret parameter the caret sits at the end of the text, so a query of "name:
            // j" gives caret 7.
            val caretSafe = caret ?: safeQuery.length


            val fq = RequestFieldQuery(request, jetPass.defaultTop, setOf("suggestions"))

            // The provider parses safeQuery into a FilterQuery and hands it to the lambda; the
            // lambda's JSON is returned directly as the method result through let.
            provider.evalWithQueryAssist<QueryAssistJSON>(safeQuery) { filterQuery: FilterQuery ->
                QueryAssist(safeQuery, caretSafe, filterQuery).asJSON(fq)
            }.let { return it }
        } else {
            throw WebApplicationException(Response.Status.NOT_IMPLEMENTED)
        }

    }

    /**
     * Declared inner so its handlers can reach dao, jetPass, objectMapper and restDAOAction of the
     * enclosing resource instance.
     */
    @OAuth
    inner open class DAOEntitySubresource(val resolveEntity: () -> I) {

        @GET
        @Produces("application/json;charset=UTF-8")
        open fun getOne(@Context request: HttpServletRequest): Response = Response.ok(restDAOAction(request) { resolveEntity() }).build()

        /**
         * Empty by default; subclasses override it to publish link subresources, which
         * getLinkSubresource then matches by path.
         */
        open val links: List<LinkDAOSubresource<*, *>> = listOf<LinkDAOSubresource<*, *>>()

        @Path("/{link}")
        @Suppress("unused")
        fun getLinkSubresource(@PathParam("link") link: String): LinkDAOSubresource<*, *> = links.find { it.path == link} ?: throw NotFoundException()

        abstract inner class LinkDAOSubresource<CI: Any, CJ: CI>(
            val linkName: String,
            val isDeprecated: Boolean = false
        ) {

            abstract val linkDAO: LinkDAO<I, CI, CJ>

            open val childJSONType: Class<CJ> = inferTypeParameterClass(LinkDAOSubresource::class.java, "CJ", this::class.java)

            // A linkName of "Group" yields "groups", which also serves as the default URL path
            // segment.
            open val itemsPropertyName: String = "${linkName.toLowerCase()}s"
            open val path: String get() = itemsPropertyName

            open val metaData: LinkSubresourceMetaData get() = collectMetaData()

            @GET
            @OAuth
            @Produces("application/json;charset=UTF-8")
            fun getElements(
                @Context request: HttpServletRequest, @Context info: UriInfo): Response {
                // The parent is resolved first, so a missing parent produces 404 before any
                // children are fetched.
                val parentEntity = resolveEntity()
                return Response.ok(
                    (with(linkDAO) { parentEntity.getChildren(request) }.asHubSequence()
                    .asJSONPage<CI, CJ>(this.itemsPropertyName, info.absolutePath, RequestFieldQuery(request, jetPass.defaultTop)))
                ).build()
            }

            // Delegates to the link DAO's findChild extension on the parent; a null result becomes
            // a 404 that names the link and the key.
            protected fun resolveChild(parentEntity: I, childKey: String, request: HttpServletRequest): CI =
                with(linkDAO) { parentEntity.findChild(childKey, request) }
                ?: throw NotFoundException("Cannot find $linkName [$childKey]")

            @Path("/{key}")
            @GET
            @OAuth
            @Produces("application/json;charset=UTF-8")
            fun getElement(@PathParam("key") childKey: String, @Context request: HttpServletRequest): Response {
                val parentEntity = resolveEntity()
                val childEntity: CI = resolveChild(parentEntity, childKey, request)
                // The child is resolved outside restDAOAction, and the block only returns the
                // already-found entity.
                return Response.ok(restDAOAction(request) { childEntity }).build()
            }

            @POST
            @OAuth
            @Produces("application/json;charset=UTF-8")
            fun addElement(@Context request: HttpServletRequest, @Context info: UriInfo): Response {
                val parentEntity = resolveEntity()
                // The body is deserialized before daoAction starts, so malformed JSON fails before
                // the DAO is touched.
                val childEntity: CJ = request.readBody(childJSONType)
                return daoAction {
                    val child = with(linkDAO) { parentEntity.addChild(childEntity, request) }
                    val childID = with(linkDAO) { child.getChildKey() }
                    // If the POST goes to .../users/42/groups and the new child's key is "abc",
                    // the Location header becomes .../users/42/groups/abc.
                    val locationURI = info.absolutePathBuilder.path(childID).build()
                    // The child is serialized inside legacyTransactional, using a field query
                    // built without the default top value.
                    Response.ok(legacyTransactional { child.asJSON<CI, CJ>(RequestFieldQuery(request)) }).location(locationURI).build()
                }
            }

            @Path("/{key}")
            @POST
            @OAuth
            @Produces("application/json;charset=UTF-8")
            fun updateElement(@PathParam("key") childKey: String, @Context request: HttpServletRequest): Response {
                val parentEntity = resolveEntity()
                val childBody: CJ = request.readBody(childJSONType)
                // The child lookup sits inside daoAction along with the update, so both run within
                // the same action; the response is an empty 200.
                daoAction {
                    val childEntity = resolveChild(parentEntity, childKey, request)
                    with(linkDAO) { parentEntity.updateChild(childEntity, childBody, request) }
                }
                return Response.ok().build()
            }

            @Path("/{key}")
            @DELETE
            @OAuth
            @Produces("application/json;charset=UTF-8")
            fun deleteElement(@PathParam("key") childKey: String, @Context request: HttpServletRequest): Response {
                val parentEntity = resolveEntity()
                // As with update, the lookup and the removal both run inside one daoAction, and
                // success returns an empty 200.
                daoAction {
                    val childEntity = resolveChild(parentEntity, childKey, request)
                    with(linkDAO) { parentEntity.removeChild(childEntity, request) }
                }
                return Response.ok().build()
            }
        }

    }

    /**
     * Reads the request's input stream with Jackson into the given class, so the body can be read
     * this way only once per request.
     */
    fun <JSON> HttpServletRequest.readBody(clazz: Class<JSON>): JSON {
        return objectMapper.readValue(this.inputStream, clazz)
    }

    companion object {
        /**
         * Declared to return Nothing so that it can be used where an expression is required; it
         * always throws.
         */
        fun UNSUPPORTED(): Nothing { throw UnsupportedOperationException() }
    }

}
