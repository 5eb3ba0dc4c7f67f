/*
 * Exposes HTTP create, update and delete for a mutable DAO. A POST on the collection builds an
 * item from the body and returns it as JSON with a Location header. Per-entity routes go to an
 * inner subresource whose update and delete first resolve the entity, then call the DAO with its
 * id. Every DAO call goes through daoAction, so data-access errors become REST errors.
 */
package jetbrains.jetpass.rest.api.resource

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.DELETE
import javax.ws.rs.POST
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriInfo

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.dao.api.MutableDAO
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.serialization.impl.asJSON
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.RequestFieldQuery

// Mutable DAO //
public abstract class MutableDAOResource<I : IdItem, J : I, DAO : MutableDAO<I>> : DAOResource<I, J, DAO>() {
  /**
   * Overriding this gives each per-entity route the update and delete methods as well as the
   * inherited ones.
   */
  override fun createEntitySubResource(key: String, resolve: () -> I): MutableDAOEntitySubresource = MutableDAOEntitySubresource(resolve)

  @POST
  @Produces("application/json;charset=UTF-8")
  public open fun create(@Context request: HttpServletRequest, @Context info: UriInfo, body: J): Response {
    val item = daoAction { dao.create(body) }
    // Appends the new id to the request's absolute path, so a POST to .../users that creates id
    // abc gives .../users/abc.
    val uri = info.absolutePathBuilder.path(item.id).build()
    // The JSON is built in its own transaction after the DAO call, using only the fields the
    // request asks for.
    val json = legacyTransactional { item.asJSON<I, J>(RequestFieldQuery(request)) }
    return Response.ok(json)
      .location(uri)
      .build()
  }

  @OAuth
  public open inner class MutableDAOEntitySubresource(resolve: () -> I) : DAOEntitySubresource(resolve) {
    @POST
    @Produces("application/json;charset=UTF-8")
    public open fun update(@Context request: HttpServletRequest): Response {
      // The patch is parsed from the raw request as jsonType, not bound as a method parameter.
      val body = request.readBody(jsonType)
      val entity = resolveEntity()
      daoAction {
        dao.update(entity.id, body)
      }
      // Replies with an empty 200, not with the updated item.
      return Response.ok().build()
    }

    @DELETE
    @Produces("application/json;charset=UTF-8")
    public open fun delete(@QueryParam("successor") successor: String?): Response {
      val entity = resolveEntity()
      daoAction {
        dao.delete(entity.id, successor)
      }
      return Response.ok().build()
    }
  }
}
