package jetbrains.youtrack.reports.impl.time

/** Time logged on issues: per issue, per user and kind of work, in minutes. */
class LoggedWorkJson(var items: List<Item> = emptyList()) {
    /**
     * The same issue or user may occur in several items; views add up their minutes.
     */
    class Item(var issueId: String = "", var userLogin: String = "", var workType: String? = null, var minutes: Int = 0)
}
