/*
 * Adds one localized warning when the board query uses any has-value clause, as reported by the
 * parser's used-values helper. The query is never rejected: the method returns true whether or not
 * the warning is added.
 */
package jetbrains.youtrack.agile.query

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.parser.usedValuesUtil
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.query.AgileQueryAnalyzer
import jetbrains.youtrack.api.l10n.localizer

import org.springframework.stereotype.Service

@Service
class HasFieldValueAgileQueryAnalyzer : AgileQueryAnalyzer {
  override fun analyzeQuery(agile: XdAgile, parseResult: IParseResult, warnings: MutableList<String>, errors: MutableList<String>): Boolean {
    val hasFields = usedValuesUtil.getHasFields(parseResult)
    if (hasFields.isNotEmpty()) {
      warnings.add(localizer.localizedMsg("AgileQueryAnalyzer.hasValueWarning"))
    }
    return true
  }
}
