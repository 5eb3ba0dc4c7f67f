/*
 * Rejects a board query that refers back to the board it belongs to. It walks the fields and
 * values the parser reports as used. At the first self-reference it adds one localized error and
 * returns false. Otherwise it returns true and leaves both lists unchanged.
 */
package jetbrains.youtrack.agile.query

import jetbrains.charisma.parser.usedValuesUtil
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.parser.BoardSprintField
import jetbrains.youtrack.agile.persistence.parser.SprintAloneField
import jetbrains.youtrack.agile.persistence.parser.SprintFieldValue
import jetbrains.youtrack.agile.persistence.query.AgileQueryAnalyzer
import jetbrains.youtrack.api.l10n.localizer

import org.springframework.stereotype.Service

@Service
class AgileReferenceAgileQueryAnalyzer : AgileQueryAnalyzer {
  override fun analyzeQuery(agile: XdAgile, parseResult: IParseResult, warnings: MutableList<String>, errors: MutableList<String>): Boolean {

    val usedFields = usedValuesUtil.getFieldValues(parseResult)
    for ((field, values) in usedFields) {
      when {
        // A board-qualified sprint field names its board on the field itself, so one comparison
        // settles it whatever values follow.
        field is BoardSprintField -> {
          if (field.agile == agile) {
            errors.add(localizer.localizedMsg("AgileQueryAnalyzer.thisBoardReference"))
            return false
          }
        }
        field is SprintAloneField -> {
          // A sprint given alone carries its board inside each value, so every value is checked;
          // sprints of other boards pass.
          if (values.any {
                val value = it.fieldValue
                value is SprintFieldValue && value.fieldValue.agile == agile
              }) {
            errors.add(localizer.localizedMsg("AgileQueryAnalyzer.thisBoardReference"))
            return false
          }
        }
      }
    }
    return true
  }
}
