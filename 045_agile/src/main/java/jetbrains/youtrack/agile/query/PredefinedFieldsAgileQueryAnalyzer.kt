/*
 * Checks the fields a board query uses against four groups: time-tracking fields, the saved-query
 * field, the commented-by field and the instant fields of the predefined field service. It adds at
 * most one warning and always returns true, so it never blocks the query.
 */
package jetbrains.youtrack.agile.query

import jetbrains.charisma.keyword.predefinedFieldCommentedBy
import jetbrains.charisma.parser.usedValuesUtil
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.charisma.timeTracking.timeTrackingProvider
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.query.AgileQueryAnalyzer
import jetbrains.youtrack.api.l10n.localizer

import org.springframework.stereotype.Service

@Service
class PredefinedFieldsAgileQueryAnalyzer : AgileQueryAnalyzer {
  override fun analyzeQuery(agile: XdAgile, parseResult: IParseResult, warnings: MutableList<String>, errors: MutableList<String>): Boolean {
    val usedFields = usedValuesUtil.getFieldValues(parseResult).keys
    // Every matching branch breaks the whole loop, so only the first matching field in key order
    // yields a warning; e.g. commented-by followed by a saved query gives only the commented-by
    // warning.
    for (field in usedFields) {
      // Keys of the used-field map may be null; such entries are skipped.
      if (field == null) continue
      // Branches are tried in order, so a field matching two groups gets the earlier group's
      // message.
      when {
        timeTrackingProvider.isTimeTrackingRelated(field) -> {
          warnings.add(localizer.localizedMsg("AgileQueryAnalyzer.timeTrackingFields"))
          break
        }
        field == predefinedFieldSavedQuery -> {
          warnings.add(localizer.localizedMsg("AgileQueryAnalyzer.savedQueryWarning"))
          break
        }
        field == predefinedFieldCommentedBy -> {
          warnings.add(localizer.localizedMsg("AgileQueryAnalyzer.commentedByWarning"))
          break
        }
        predefinedFieldService.instantFields.contains(field) -> {
          warnings.add(localizer.localizedMsg("AgileQueryAnalyzer.timeBasedFiltersWarning"))
          break
        }
      }
    }
    return true
  }
}
