package jetbrains.charisma.parser

import jetbrains.charisma.smartui.parser.search.SyntaxError
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.toXd

/** The errors of the search that the user is shown: the parts of it that cannot be read. */
@Suppress("UNUSED_PARAMETER")
fun ParseResult.getParseErrors(context: Context, user: Entity): List<SyntaxError> = syntaxErrors

/** Whether the issue matches the search, "me" standing for the user. */
fun ParseResult.matchesIssue(issue: Entity, context: Context, user: Entity): Boolean = IssueMatcher(this, user.toXd(), context).matches(issue.toXd())
