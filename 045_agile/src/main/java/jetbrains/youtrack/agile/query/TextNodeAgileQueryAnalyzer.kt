/*
 * Adds one localized warning when the board query contains free-text search. The method returns
 * true either way, so text search yields only a warning.
 */
package jetbrains.youtrack.agile.query

import jetbrains.charisma.parser.usedValuesUtil
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.query.AgileQueryAnalyzer
import jetbrains.youtrack.api.l10n.localizer

import org.springframework.stereotype.Service

@Service
class TextNodeAgileQueryAnalyzer : AgileQueryAnalyzer {
  override fun analyzeQuery(agile: XdAgile, parseResult: IParseResult, warnings: MutableList<String>, errors: MutableList<String>): Boolean {

    if (usedValuesUtil.hasTextSearch(parseResult)) {
      warnings.add(localizer.localizedMsg("AgileQueryAnalyzer.textSearchIsNotAllowed"))
    }
    return true
  }
}
