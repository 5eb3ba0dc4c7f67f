/*
 * Declares a mutable list of debug categories and a shared trace suffix constant.
 */
package jetbrains.jetpass.dao.dnq.api.settings

interface LogFileService {

  var debugCategories: List<String>

  companion object {
    const val TRACE_SUFFIX = ":trace"
  }
}
