package jetbrains.jetpass.auth.module.google.dnq.ui.login

/** A Google user as the user info endpoint describes them. */
interface User {
    /**
     * The stable Google id that accounts are matched by.
     */
    val identifier: String
    val fullName: String?
    val avatar: String?
    var email: String?
}
