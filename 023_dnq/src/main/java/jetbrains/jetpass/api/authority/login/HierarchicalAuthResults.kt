package jetbrains.jetpass.api.authority.login

import jetbrains.jetpass.api.authority.User

/**
 * The results of an account search made for one user on behalf of another.
 */
interface HierarchicalAuthResults {
    val foundUsers: Iterable<FoundUser>
    val noUserAttempts: Iterable<AuthAttempt>
    /**
     * Null when no hub credentials were found.
     */
    val hashedCoreCredentials: AuthHubCredentials?
    val owner: User
    val targetUser: User
}
