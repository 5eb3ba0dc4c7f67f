/*
 * Warns when the board query holds values written alone, without a field name, unless they are
 * state-group or project values. The warning is added at most once however many such values
 * appear, and the method always returns true, so the query is never rejected here.
 */
package jetbrains.youtrack.agile.query

import jetbrains.charisma.customfields.complex.state.parser.GroupStateFieldValue
import jetbrains.charisma.parser.usedValuesUtil
import jetbrains.charisma.persistent.project.ProjectFieldValue
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.query.AgileQueryAnalyzer
import jetbrains.youtrack.api.l10n.localizer

import org.springframework.stereotype.Service

@Service
class AloneValueAnalyzer : AgileQueryAnalyzer {
  override fun analyzeQuery(agile: XdAgile, parseResult: IParseResult, warnings: MutableList<String>, errors: MutableList<String>): Boolean {

    val allAloneFieldValues = usedValuesUtil.getAloneFieldValues(parseResult)
    if (allAloneFieldValues.any { it !is GroupStateFieldValue && it !is ProjectFieldValue }) {
      warnings.add(localizer.localizedMsg("AgileQueryAnalyzer.aloneValuesWarning"))
    }
    return true
  }
}
