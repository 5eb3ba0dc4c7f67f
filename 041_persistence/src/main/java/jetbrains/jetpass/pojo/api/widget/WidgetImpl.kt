package jetbrains.jetpass.pojo.api.widget

/** A plain widget as read from its manifest, before it is stored. */
class WidgetImpl {
    /**
     * Every field is optional and stays null until set.
     */
    var manifest: String? = null
    var key: String? = null
    var version: String? = null
    var applicationNames: List<String>? = null
    var capabilities: List<String>? = null
    var repositoryIconUrl: String? = null
}
