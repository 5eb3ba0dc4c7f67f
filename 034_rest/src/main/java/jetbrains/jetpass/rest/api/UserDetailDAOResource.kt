/*
 * Exposes user details as an OAuth-guarded mutable REST resource at /userdetails, backed by the
 * API's user-details DAO. Each entity subresource adds a POST /revoke action that passes the
 * resolved entity to the DAO's revoke inside daoAction.
 */
package jetbrains.jetpass.rest.api

import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.dao.api.authority.UserDetailsDAO
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassUserDetailsDAO
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.metadata.RootResourceMetaData
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.rest.api.resource.daoAction
import jetbrains.jetpass.rest.dto.DetailsJSON

@Path("/userdetails")
@OAuth
class UserDetailDAOResource : MutableDAOResource<UserDetails, DetailsJSON, UserDetailsDAO>() {

    override val dao: JetPassUserDetailsDAO get() = api.userDetailsDAO

    @OAuth
    inner class UserDetailsDAOEntitySubresource(resolve: () -> UserDetails) : MutableDAOEntitySubresource(resolve) {

        @POST
        @Path("/revoke")
        @Produces("application/json;charset=UTF-8")
        fun revoke() = daoAction { dao.revoke(resolveEntity()) }
    }

    /**
     * The key is ignored here; only the resolve callback reaches the subresource.
     */
    override fun createEntitySubResource(key: String, resolve: () -> UserDetails) = UserDetailsDAOEntitySubresource(resolve)

    /**
     * Takes the parent's metadata and overrides only the entity name.
     */
    override val metaData: RootResourceMetaData get() = super.metaData.apply {
        entityName = "UserDetail"
    }
}
