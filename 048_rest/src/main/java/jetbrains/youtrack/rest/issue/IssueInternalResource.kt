/*
 * Serves an internal REST endpoint, for logged-in users only, that lists the user groups an
 * issue's visibility can be restricted to. The issue path segment is resolved to an XdIssue by the
 * xdIssueById transformer, and read access is checked. The project's sorted visibility groups,
 * minus the all-users group, are then returned as UserGroupRef objects in XML or JSON inside a
 * transaction.
 */
package jetbrains.youtrack.rest.issue

import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.charisma.persistent.security.getVisibilityOptionsProviderFactory
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.rest.group.UserGroupRef

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query

import org.springframework.stereotype.Component

@Component
@Path("/issueInternal")
@Produces(MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8")
@Transactional
class IssueInternalResource : Resource {

    @GET
    @Path("/visibilityGroups/{issue}")
    fun getVisibilityGroupsIssue(@PathParam("issue") @Transformer("xdIssueById") issue: XdIssue): List<UserGroupRef> {
        // The login check runs before the issue access check.
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        // The all-users group is dropped by the query filter, and the provider's ordering is
        // otherwise kept in the mapped result.
        return getVisibilityOptionsProviderFactory().provider
                .getSortedGroupsForVisibility(issue.project.entity, null)
                .asQuery(XdUserGroup)
                .query(XdUserGroup::allUsersGroup ne true)
                .asIterable()
                .map { UserGroupRef(it) }
    }
}
