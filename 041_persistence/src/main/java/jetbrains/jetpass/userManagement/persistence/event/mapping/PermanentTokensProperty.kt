/*
 * Holds a property reference to permanentTokens on the persisted XdUser entity.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

internal val PermanentTokensProperty = XdUser::permanentTokens
