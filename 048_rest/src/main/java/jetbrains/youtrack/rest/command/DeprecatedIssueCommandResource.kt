/*
 * Handles REST calls under /issue that apply a command string to one issue or suggest completions
 * for a partly typed command. Every endpoint first requires a logged-in, non-guest caller with
 * READ access to the issue. Execution goes to commandService.execute, and suggestions go through
 * parse, then suggest, plus the user's recent-commands cache. When a non-empty runAs is given, the
 * caller must hold an admin permission, and the work runs under a temporary server principal that
 * is always unset in a finally block.
 */
package jetbrains.youtrack.rest.command

import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Response

import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.charisma.rest.IsNotGuestSecurityConstraint
import jetbrains.charisma.rest.RestUtil
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.youtrack.api.commands.commandService
import jetbrains.youtrack.commands.impl.RecentCommandsCache
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.parser.base.StyleRange
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.rest.assertExist
import jetbrains.youtrack.rest.command.bean.IntelliSense
import jetbrains.youtrack.rest.command.bean.TokenStyleUtil
import jetbrains.youtrack.rest.group.getGroupByName
import jetbrains.youtrack.rest.issue.checkAccess

import kotlinx.dnq.toXd

@Transactional
@Path("/issue")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
class DeprecatedIssueCommandResource : Resource {
  /**
   * Older route with the issue id after "execute": it has no runAs option and echoes the command
   * back as text instead of returning an empty response.
   */
  @POST
  @Path("/execute/{issue}")
  fun post_ExecuteIssue(
    @PathParam("issue") @Transformer("xdIssueById") issue: XdIssue,
    @QueryParam("command") command: String?,
    @QueryParam("comment") comment: String?,
    @QueryParam("group") group: String?,
    @QueryParam("disableNotifications") disableNotifications: Boolean?
  ): String {
    IsLoggedInSecurityConstraint.check()
    IsNotGuestSecurityConstraint.check()
    issue.checkAccess(Operation.READ)

    try {
      // A missing group passes null, and a missing disableNotifications flag is treated as false.
      commandService.execute(
        issue.entity,
        command,
        comment,
        group?.let { getGroupByName(it).entity },
        disableNotifications ?: false
      )
    } catch (e: LocalizedLogicException) {
      // Removes line breaks so the client gets a one-line error, e.g. "Unknown field\nfoo" becomes
      // "Unknown fieldfoo".
      throw BadRequestException(e.localizedMessage.replace("\n".toRegex(), ""))
    }

    // A request with no command parameter gets back "Command applied: null".
    return "Command applied: $command"
  }

  @POST
  @Path("/{issue}/execute")
  fun post_IssueExecute(
    @PathParam("issue") @Transformer("xdIssueById") issue: XdIssue,
    @QueryParam("command") command: String?,
    @QueryParam("comment") comment: String?,
    @QueryParam("group") group: String?,
    @QueryParam("disableNotifications") disableNotifications: Boolean?,
    @QueryParam("runAs") runAsUser: String?
  ): Response {
    IsLoggedInSecurityConstraint.check()
    IsNotGuestSecurityConstraint.check()
    issue.checkAccess(Operation.READ)

    try {
      // The group is looked up before any principal switch, so it is resolved as the calling user.
      val ug = group?.let { getGroupByName(it).entity }

      // An empty runAs value is treated like no value, so "runAs=" runs the command as the caller.
      if (runAsUser != null && runAsUser.isNotEmpty()) {
        // Running a command as someone else needs ADMIN_UPDATE_APP, while the suggestion endpoint
        // below only needs ADMIN_READ_APP.
        if (!currentUser.get().toXd<XdUser>().hasPermission(Permission.ADMIN_UPDATE_APP)) {
          throw ForbiddenException(RestUtil.createSecurityErrorMessage(Permission.ADMIN_UPDATE_APP))
        }

        val asUser = UserImpl.findUser(runAsUser)
        // Makes sure the named user exists before the principal is switched to that user.
        assertExist("No such user", asUser, "User", true)
        val principalManager = principalManager

        // run the command on behalf of the requested user
        try {
          // The matching unset in finally makes sure a failing command does not leave the rest of
          // the request running as asUser.
          principalManager.setTemporaryServerPrincipal(asUser)
          commandService.execute(issue.entity, command, comment, ug, disableNotifications ?: false)
        } finally {
          principalManager.unsetTemporaryServerPrincipal()
        }
      } else {
        commandService.execute(issue.entity, command, comment, ug, disableNotifications ?: false)
      }

    } catch (e: LocalizedLogicException) {
      throw BadRequestException(e.localizedMessage.replace("\n".toRegex(), ""))
    }

    // Success returns an empty 200 response; errors surface only as exceptions.
    return Response.ok().build()
  }

  @GET
  @Path("/{issue}/execute/intellisense")
  fun get_IssueExecuteIntellisense(
    @PathParam("issue") @Transformer("xdIssueById") issue: XdIssue,
    @QueryParam("command") command: String?,
    @QueryParam("runAs") runAsUser: String?,
    @QueryParam("caret") caret: Int?,
    @QueryParam("optionsLimit") optionsLimit: Int?
  ): IntelliSense {
    IsLoggedInSecurityConstraint.check()
    IsNotGuestSecurityConstraint.check()
    issue.checkAccess(Operation.READ)

    // The return inside the try still runs the finally, so the principal is reset before the
    // IntelliSense result leaves this method.
    if (runAsUser != null && runAsUser.isNotEmpty()) {
      if (!currentUser.get().toXd<XdUser>().hasPermission(Permission.ADMIN_READ_APP)) {
        throw ForbiddenException(RestUtil.createSecurityErrorMessage(Permission.ADMIN_READ_APP))
      }
      val asUser = UserImpl.findUser(runAsUser)
      assertExist("No such user", asUser, "User", true)
      val principalManager = principalManager

      // suggest on behalf of the requested user
      try {
        principalManager.setTemporaryServerPrincipal(asUser)
        return suggestCommand(issue, command, caret, optionsLimit)
      } finally {
        principalManager.unsetTemporaryServerPrincipal()
      }
    }

    return suggestCommand(issue, command, caret, optionsLimit)
  }

  private fun suggestCommand(
    issue: XdIssue,
    command: String?,
    caret: Int?,
    optionsLimit: Int?
  ): IntelliSense {
    // Fills defaults: a null command becomes " ", the caret goes to the end of the text (6 for
    // "for me") or 0 when there is no command, and the limit is 15.
    return suggestCommand(
      issue, command ?: " ",
      caret ?: command?.length ?: 0,
      optionsLimit ?: 15
    )
  }

  private fun suggestCommand(issue: XdIssue, command: String, caret: Int, optionsLimit: Int): IntelliSense {
    val context = Context()
    // Limits the parse context to this one issue, so suggestions are worked out against it.
    context.selectedIssues = listOf(issue.entity)

    val commandList = commandService.parse(command, context)
    val items = commandService.suggest(commandList, caret, optionsLimit)

    val recent = RecentCommandsCache.get(currentUser.get()).getSuggests(command, caret)
    val cells = commandList.cells
    // Turns each cell's start/end into a start and length, e.g. a cell spanning 4 to 9 becomes a
    // range at 4 of length 5.
    val ranges = cells.map { StyleRange(it.start, it.end - it.start, TokenStyleUtil.getStyle(it), null) }
    return IntelliSense(items, recent, ranges)
  }
}
