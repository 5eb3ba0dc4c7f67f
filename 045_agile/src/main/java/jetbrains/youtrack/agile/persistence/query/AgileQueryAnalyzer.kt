/*
 * Contract for one check of a parsed agile query that reports warnings or errors and returns pass
 * or fail.
 */
package jetbrains.youtrack.agile.persistence.query

import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.youtrack.agile.persistence.XdAgile

interface AgileQueryAnalyzer {
    fun analyzeQuery(agile: XdAgile, parseResult: IParseResult, warnings: MutableList<String>, errors: MutableList<String>): Boolean
}
