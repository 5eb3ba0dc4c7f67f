package jetbrains.jetpass.auth.module.jira.dnq.client

/** The fields of a Jira user resource that a login reads. */
class JiraUserResponseJSON {
    /**
     * Each field stays null when the server's reply lacks it.
     */
    var name: String? = null
    var displayName: String? = null
    var emailAddress: String? = null
}
