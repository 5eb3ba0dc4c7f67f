package jetbrains.jetpass.auth.module.dnq.authentication

import jetbrains.exodus.entitystore.Entity

/**
 * Which stored login a successful authentication belongs to.
 */
sealed class ResolveResult {
    /**
     * Sealed, so a when over ResolveResult has to list every subclass.
     */
    class UserDetails(val entity: Entity) : ResolveResult()
}
