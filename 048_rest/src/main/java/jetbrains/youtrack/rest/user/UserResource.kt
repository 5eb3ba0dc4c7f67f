/*
 * Exposes user endpoints under /user: the current user, a named user's profile, and that user's
 * saved queries, each turned into a response bean inside a transaction. The two per-user endpoints
 * check login and then assertCanReadProfile before reading anything.
 */
package jetbrains.youtrack.rest.user

import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.charisma.service.watchFolderService
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.rest.user.beans.Query
import jetbrains.youtrack.rest.user.beans.User

import kotlinx.dnq.query.asIterable

import org.springframework.stereotype.Component

@Component
@Path("/user")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class UserResource : Resource {
    @GET
    @Path("/current")
    fun getCurrent(): User {
        // Unlike the other two methods, this one runs no logged-in or profile check before
        // building the User.
        return User(xdLoggedInUser)
    }

    @GET
    @Path("/{user}")
    fun getUser(@Transformer("userByLogin") @PathParam("user") user: XdUser): User {
        IsLoggedInSecurityConstraint.check()
        assertCanReadProfile(user)
        return User(user)
    }

    @GET
    @Path("/{user}/filter")
    fun getUserFilter(@Transformer("userByLogin") @PathParam("user") user: XdUser): List<Query> {
        IsLoggedInSecurityConstraint.check()
        assertCanReadProfile(user)
        // Saved queries come from watchFolderService, and each is wrapped in a Query bean.
        return watchFolderService.findSavedQueries(user).asIterable().map { query -> Query(query) }
    }

}
