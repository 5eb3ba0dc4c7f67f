/*
 * Checks an issue against an agile board's backlog query, which is parsed and matched in one
 * shared Context for the logged-in user.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.parser.getParseErrors
import jetbrains.charisma.parser.matchesIssue
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.youtrack.persistent.XdIssue
import mu.KLogger

val log: KLogger
  get() = XdAgile.logger()

fun XdAgile.issueMatchesBacklog(issue: XdIssue): Boolean {
  try {

    val myParseContext = Context()
    val parseResult = parser.parse(emptyList(), backlog?.query ?: "", myParseContext)
    // A query with parse errors never matches; because of the short-circuit &&, matchesIssue is
    // not called when errors exist. A missing backlog query is parsed as an empty string.
    return parseResult.getParseErrors(myParseContext, loggedInUser).isEmpty() && parseResult.matchesIssue(issue.entity, myParseContext, loggedInUser)
  } catch (ex: Throwable) {
    log.error(ex, { "Failed to check backlog" })
    return false
  }

}
