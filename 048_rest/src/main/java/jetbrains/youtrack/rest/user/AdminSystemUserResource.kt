/*
 * Lists every user whose isService or isSystem flag is set, as SystemUserBean objects in XML or
 * JSON, over a GET request run in a transaction. The logged-in check and the READ_USER check run
 * first, so a caller who fails either gets no user data.
 */
package jetbrains.youtrack.rest.user

import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces

import jetbrains.charisma.persistent.deletedUser
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.core.security.Permission.READ_USER
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.rest.user.beans.SystemUserBean

import kotlinx.dnq.query.asSequence

import org.springframework.stereotype.Component

@Component
@Path("/admin/systemuser")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class AdminSystemUserResource : Resource {
    @GET
    fun get(): List<SystemUserBean> {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(READ_USER)
        // accesses the deleted user before the users are listed
        deletedUser.hashCode()
        // Users are sorted by login before mapping, so the order of the output is the same on
        // every call.
        return XdUser.all().asSequence().filter { u -> u.isService || u.isSystem }.sortedBy { it.login }.map { (SystemUserBean(it)) }.toList()
    }
}
