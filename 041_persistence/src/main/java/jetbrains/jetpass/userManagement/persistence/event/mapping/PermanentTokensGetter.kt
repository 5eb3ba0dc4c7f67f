/*
 * Holds a property reference that reads permanentTokens from an API User.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.User

internal val PermanentTokensGetter = User::permanentTokens
