package jetbrains.jetpass.api.authority.login

import jetbrains.jetpass.api.authority.User

/**
 * A user found by an account search, with the attempts that found it.
 */
interface FoundUser {
    val user: User
    /**
     * Attempts that found nobody go to HierarchicalAuthResults.noUserAttempts instead.
     */
    val attempts: Iterable<AuthAttempt>
}
