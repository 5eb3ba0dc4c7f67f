/*
 * Holds a property reference to applicationPasswords on the persisted XdUser entity.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

internal val ApplicationPasswordsProperty = XdUser::applicationPasswords
