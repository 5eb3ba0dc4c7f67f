/*
 * Holds a property reference to pendingTwoFactorAuthentication on the persisted XdUser entity.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

internal val PendingTwoFactorAuthenticationProperty = XdUser::pendingTwoFactorAuthentication
