/*
 * Checks an agile's explicit query: it is skipped when absent or when errors already exist, parsed
 * as the given user, rejected on syntax errors, and otherwise handed to every injected
 * AgileQueryAnalyzer. Warnings and errors build up in the caller's lists.
 */
package jetbrains.youtrack.agile.persistence.query

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.log
import jetbrains.youtrack.persistent.XdUser
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("agileQueryAnalyzer")
class AgileQueryAnalyzers {

    companion object : KLogging()

    @Autowired
    lateinit var analyzers: List<AgileQueryAnalyzer>

    fun analyzeAgileQuery(agile: XdAgile, user: XdUser, warnings: MutableList<String>, errors: MutableList<String>): Boolean {
        /**
         * An empty query passes, and so does a call with earlier errors, leaving the verdict to
         * those errors.
         */
        if (agile.explicitQuery.isNullOrEmpty() || errors.isNotEmpty()) return true

        val ctx = Context()

        // The query is parsed on behalf of the given user
        val parseResult = try {
            principalManager.setTemporaryServerPrincipal(user.entity)
            parser.parse(agile.projects.entityIterable, agile.explicitQuery, ctx)
        } finally {
            // This runs even if parsing throws, so the temporary principal never outlives this
            // call.
            principalManager.unsetTemporaryServerPrincipal()
        }

        if (parseResult.syntaxErrors.isNotEmpty()) {
            errors.add(Localization.agileQueryIsInvalid())
            return false
        }

        return try {
            // Because of && short-circuiting, the remaining analyzers are not called once one
            // fails, and any exception makes the whole result false.
            analyzers.fold(true) { acc, analyzer ->
                acc && analyzer.analyzeQuery(agile, parseResult, warnings, errors)
            }
        } catch (e: Throwable) {
            log.error("Failed to analyze agile query", e)
            false
        }
    }
}
