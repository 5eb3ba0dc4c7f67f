package jetbrains.youtrack.rest.command

import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType.APPLICATION_JSON
import javax.ws.rs.core.MediaType.APPLICATION_XML

import jetbrains.charisma.persistent.IssueFolderUtil
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.charisma.restInternal.JaxbSuggest
import jetbrains.charisma.smartui.filter.FilterData
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.commandService
import jetbrains.youtrack.commands.impl.RecentCommandsCache
import jetbrains.youtrack.commands.service.issueIdEncoder
import jetbrains.youtrack.core.persistent.ProjectImpl
import jetbrains.youtrack.persistent.XdIssueFolder
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.rest.command.bean.JaxbCommands
import jetbrains.youtrack.rest.command.bean.JaxbUnderlineAndSuggestAndCommands
import jetbrains.youtrack.rest.search.JaxbUnderline
import jetbrains.youtrack.rest.search.JaxbUnderlineAndSuggest
import kotlinx.dnq.toXd

@Path("/command")
@Produces(APPLICATION_XML + ";charset=UTF-8",
        APPLICATION_JSON + ";charset=UTF-8")
@Transactional
class DeprecatedCommandResource : Resource {

    /**
     * Returns the suggests to help the user complete the command parameters.
     *
     * @param issueIds (optional) ids of issues on which command will be applied.
     * @param folder   [search context] search folder id.
     *          This is part of search context with which search query should be executed.
     * @param query    [search context] additional search query. It will be used to filter the result of search context
     * @param command  current command.
     * @param caret    (optional, if not set, command.length is used) current caret index.
     * @param optionsLimit (optional, default is 15) number of suggests to return.
     * @param noIssuesContext If true, issueIds and query parameters are ignored, and search context is filled
     * from the projects of the folder.
     *
     * @return JaxbSuggest - consist of next parameters:
     * <ul>
     *     <li>query - current command</li>
     *     <li>caret - caret index</li>
     *     <li>suggestions - list of suggest items</li>
     * </ul>
     */
    @GET
    @Path("/suggest")
    fun getSuggest(@QueryParam("issueIds") issueIds: String?,
                   @QueryParam("folder") folder: String?,
                   @QueryParam("query") query: String?,
                   @QueryParam("command") command: String?,
                   @QueryParam("caret") caret: Int?,
                   @QueryParam("optionsLimit") optionsLimit: Int?,
                   @QueryParam("noIssuesContext") noIssuesContext: Boolean): JaxbSuggest {
        IsLoggedInSecurityConstraint.check()
        val commandList = parse(IssueFolderUtil.findById(folder), query, issueIds, command, noIssuesContext)
        return getSuggests(commandList, command, caret, optionsLimit)
    }

    /**
     * This method is used to get positions and style for underline.
     *
     * @param issueIds (optional) ids of issues on which command will be applied.
     * @param folder   [search context] search folder id.
     *          This is part of search context with which search query should be executed.
     * @param query    [search context] additional search query. It will be used to filter the result of search context
     * @param command  current command
     * @param noIssuesContext If true, issueIds and query parameters are ignored, and search context is filled
     * from the projects of the folder.
     *
     * @return JaxbUnderline - consist of next parameters:
     * <ul>
     *     <li>command - current command</li>
     *     <li>cells - cells for underline</li>
     * </ul>
     */
    @GET
    @Path("/underline")
    fun getUnderline(@QueryParam("issueIds") issueIds: String?,
                     @QueryParam("folder") folder: String?,
                     @QueryParam("query") query: String?,
                     @QueryParam("command") command: String?,
                     @QueryParam("noIssuesContext") noIssuesContext: Boolean): JaxbUnderline {
        IsLoggedInSecurityConstraint.check()
        val commandList = parse(IssueFolderUtil.findById(folder), query, issueIds, command, noIssuesContext)
        return JaxbUnderline(command ?: "", commandList.cells)
    }

    /**
     * This method is used to get positions and style for underline, and the suggest to help complete command.
     * This method is a combination of [getSuggest] and [getUnderline]
     *
     * @param issueIds (optional) ids of issues on which command will be applied.
     * @param folder   [search context] search folder id.
     *          This is part of search context with which search query should be executed.
     * @param query    [search context] additional search query. It will be used to filter the result of search context
     * @param command  current command
     * @param caret    (optional, if not set, command.length is used) current caret index.
     * @param optionsLimit (optional, default is 15) number of suggests to return.
     * @param noIssuesContext If true, issueIds and query parameters are ignored, and search context is filled
     * from the projects of the folder.
     *
     * @return JaxbUnderlineAndSuggest - contains underline and suggest instances, see [getSuggest] and [getUnderline]
     */
    @GET
    @Path("/underlineAndSuggest")
    fun getUnderlineAndSuggest(@QueryParam("issueIds") issueIds: String?,
                               @QueryParam("folder") folder: String?,
                               @QueryParam("query") query: String?,
                               @QueryParam("command") command: String?,
                               @QueryParam("caret") caret: Int?,
                               @QueryParam("optionsLimit") optionsLimit: Int?,
                               @QueryParam("noIssuesContext") noIssuesContext: Boolean): JaxbUnderlineAndSuggest {
        IsLoggedInSecurityConstraint.check()
        val commandList = parse(IssueFolderUtil.findById(folder), query, issueIds, command, noIssuesContext)
        return JaxbUnderlineAndSuggest(
                JaxbUnderline(command ?: "", commandList.cells),
                getSuggests(commandList, command, caret, optionsLimit)
        )
    }

    /**
     * This method is used to get positions and style for underline, the suggest to help complete command and the valid commands.
     * This method is a combination of [getSuggest], [getUnderline] and the valid commands of the parsed command.
     *
     * @param issueIds (optional) ids of issues on which command will be applied.
     * @param folder   [search context] readable project of the current user.
     *          This is part of search context with which search query should be executed.
     * @param query    [search context] additional search query. It will be used to filter the result of search context
     * @param command  current command.
     * @param caret    (optional, if not set, command.length is used) current caret index.
     * @param optionsLimit (optional, default is 15) number of suggests to return.
     * @param noIssuesContext If true, issueIds and query parameters are ignored, and search context is filled
     * from the projects of the folder.
     *
     * @return JaxbUnderlineAndSuggestAndCommands - contains underline and suggest instances and valid commands, see [getSuggest] and [getUnderline]
     */
    @GET
    @Path("/underlineAndSuggestAndCommands")
    fun getUnderlineAndSuggestAndCommands(@QueryParam("issueIds") issueIds: String?,
                                          @QueryParam("folder") folder: String?,
                                          @QueryParam("query") query: String?,
                                          @QueryParam("command") command: String?,
                                          @QueryParam("caret") caret: Int?,
                                          @QueryParam("optionsLimit") optionsLimit: Int?,
                                          @QueryParam("noIssuesContext") noIssuesContext: Boolean): JaxbUnderlineAndSuggestAndCommands {
        IsLoggedInSecurityConstraint.check()
        // Unlike the other endpoints, the folder id is resolved as a project readable by the
        // current user, not as an issue folder.
        val commandList = parse(ProjectImpl.findReadableProject(folder, currentUser.get()), query, issueIds, command, noIssuesContext)
        return JaxbUnderlineAndSuggestAndCommands(
                JaxbUnderline(command ?: "", commandList.cells),
                getSuggests(commandList, command, caret, optionsLimit),
                JaxbCommands(commandList.validCommands)
        )
    }

    /**
     * A null or unknown folder falls back to the profile's filter folder, which may itself be
     * null.
     */
    private fun parse(searchContext: Entity?,
                      query: String?,
                      issueIds: String?,
                      command: String?,
                      noIssuesContext: Boolean): ICommandList {
        // falls back to the filter folder of the current user's profile
        val entityToCreate: Entity? = searchContext
                ?: currentUser.get().toXd<XdUser>().profile.filterFolder?.entity

        return doParse(entityToCreate, query, issueIds, command, noIssuesContext)
    }

    private fun doParse(searchContext: Entity?,
                        query: String?,
                        issueIds: String?,
                        command: String?,
                        noIssuesContext: Boolean): ICommandList {
        val context = Context()

        if (!noIssuesContext) {
            // Explicit issue ids are used only when no query is given; a non-empty query always
            // wins and the ids are ignored.
            if (query.isNullOrEmpty() && !issueIds.isNullOrEmpty()) {
                context.selectedIssues = issueIdEncoder.toIssues(issueIds)
            } else {
                // Int.MAX_VALUE places no cap on how many issues the search returns, so every
                // match becomes part of the command context.
                val filterData: FilterData = FilterData.create(query, searchContext, currentUser.get(), Int.MAX_VALUE)
                context.selectedIssues = filterData.getIssues(true, false)
            }
        } else {
            // With a null search context no projects are set and the command is parsed against an
            // empty context.
            searchContext?.let { context.selectedProjects = it.toXd<XdIssueFolder>().queryProjects.entityIterable }
        }

        return commandService.parse(command, context)
    }

    private fun getSuggests(commandList: ICommandList, command: String?,
                            caret: Int?, limit: Int?): JaxbSuggest {
        val cmd: String = command ?: ""
        // A missing caret defaults to the end of the command, so "for me" gives 6; with no command
        // it is 0.
        val ct: Int = caret ?: command?.length ?: 0
        // 15 matches the default number of suggests stated in the endpoint docs.
        val ol: Int = limit ?: 15

        return getSuggests(commandList, cmd, ct, ol)
    }

    private fun getSuggests(commandList: ICommandList, command: String,
                            caret: Int, limit: Int): JaxbSuggest {
        // Assumes the current user always has a recent-commands cache; a null here throws a
        // NullPointerException.
        val recentCommandsCache = RecentCommandsCache.get(currentUser.get())!!
        val recentCommandSuggests = recentCommandsCache.getSuggests(command, caret)
        // Recent commands are appended after the service suggestions and are not counted against
        // the limit, so the list can exceed it.
        val suggestItems = commandService.suggest(commandList, caret, limit) + recentCommandSuggests

        return JaxbSuggest(command, caret, suggestItems)
    }

}
