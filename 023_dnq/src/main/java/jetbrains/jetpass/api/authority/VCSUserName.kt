package jetbrains.jetpass.api.authority

/**
 * A name under which a user commits to version control.
 */
interface VCSUserName {
    /**
     * One of possibly several names listed by User.vCSUserNames.
     */
    val name: String
}
