package jetbrains.youtrack.rest.issue.beans

/**
 * A file sent as JSON: [value] is a data URL ("data:image/png;base64,..."); the other members name the
 * file, who may see it and when it was made.
 */
class Base64String {
    /**
     * Every member stays null unless the request set it.
     */
    var value: String? = null
    var name: String? = null
    var group: String? = null
    var groupIds: String? = null
    var userIds: String? = null
    var created: Long? = null
}
